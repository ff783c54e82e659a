/*
 * Lets a layer report whether it is loading from the network, from the file system or not at all,
 * along with a status message.
 */
package ru.meltario.androsm.layers;

/// Interface for indicate state of provider
public interface DownloadingProvider {
	public enum DownloadState
	{
		Nothing,Filesystem,Internet;
		
		/**
		 * Returns the busier of the two states in the order Nothing < Filesystem < Internet; for
		 * example, Filesystem.combine(Nothing) is Filesystem.
		 */
		public DownloadState combine(DownloadState newstate) //combine DownloadStates
		{
			switch(this)
			{
			case Nothing:
				break;
			case Filesystem:
				newstate=(newstate==DownloadState.Internet)?DownloadState.Internet:DownloadState.Filesystem;
				break;
			case Internet:
				newstate=DownloadState.Internet;
				break;
			default:
				newstate=DownloadState.Nothing;
			}
			return newstate;
		}
	}	
	public DownloadState getDownloadState(); 
	public String getMessage();
}
