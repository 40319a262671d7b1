package com.privomex.Wisin;

final class Audio427011$16 implements MetadataTask.ResultListener {
    final AudioItem item;
    final Audio427011 owner;

    Audio427011$16(Audio427011 this$0, AudioItem audioitem) {
        owner = this$0;
        item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        Audio427011.access$3300(owner, item, stats);
    }

    @Override
    public final void onError(String msg, int id) {
        // Only ids -3 and -1 keep the message, in owner.metadataError. All other ids are ignored.
        switch(id) {
            case -3: 
            case -1: 
                owner.metadataError = msg;
                break;
    		default:
    			break;
    	}
    }
}
