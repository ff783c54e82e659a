/*
 * Shows the tile bundles held in the tile database as a list of name and source pairs, using a
 * cursor tied to the activity lifecycle; the database opened in onCreate is closed in onDestroy.
 */
package ru.meltario.androsm;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

/**
 * Activity displaying tile bundles (tiles archives)
 *
 */
public class BundleListActivity extends ListActivity {
	TileDBEngine dbe;
	Cursor cc;
		
	/** Called when the activity is first created. */
    @Override public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.bundles_window);
        
        dbe = new TileDBEngine(this);
        TileDBEngine.TileBundles tbd = new TileDBEngine.TileBundles(dbe);
        // SimpleCursorAdapter requires the cursor to include an _id column; startManagingCursor
        // lets the activity deactivate and requery it as the activity stops and restarts.
        cc = tbd.getBundles();
        startManagingCursor(cc);
        // creating adapter
        CursorAdapter ad = new SimpleCursorAdapter(this, 
        		R.layout.bundles_item, cc, 
        		new String[]{ "name", "source" },
        		new int[]{ R.id.item_bundles_lbl_title, R.id.item_bundles_lbl_desc });
        setListAdapter(ad);
    }
        
    @Override public void onPause() {
    	super.onPause();
    }
    
    @Override public void onDestroy() {
    	super.onDestroy();
    	// Closed here because the managed cursor is not used after the activity is destroyed.
    	dbe.close();
    }
}
