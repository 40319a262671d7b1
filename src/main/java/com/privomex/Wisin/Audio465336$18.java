package com.privomex.Wisin;

/**
 * Shows the track-info dialog with only the title and description, with every other field blank.
 */
final class Audio465336$18 implements Runnable {
	final Audio465336 activity;
	final AudioItem item;
    
    Audio465336$18( final Audio465336 activity, final AudioItem item )
    {
        this.activity = activity;
        this.item = item;
	}

    @Override
	public final void run()
    {
    	activity.removeDialog(3);
    	Audio465336.access$5300( activity );
    	// Unlike the callback path, this call runs before the fields are filled.
    	Audio465336.access$5500( activity );

    	{
        	activity.trackInfoTitle = item.title;
        	
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        	
        	activity.trackInfoShoutcast = "";
        	
        	activity.trackInfoDescription = item.description;
        
        	Audio465336.access$5100( activity );
        	
        	activity.showingTrackInfo = true;
        	
			activity.showDialog( 2 );
        }
	}
}
// final class Audio465336$18
