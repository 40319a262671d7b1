package com.privomex.Wisin;

final class Audio427011$18 implements Runnable {
    final AudioItem item;
    final Audio427011 owner;

    Audio427011$18(Audio427011 this$0, AudioItem audioitem) {
        owner = this$0;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This shows dialog 2 the same way as the track-info callback, but with the three lines
        // left blank.
        owner.removeDialog(3);
        Audio427011.access$5300(owner);
        Audio427011.access$5500(owner);
        owner.infoHeading = item.label;
        owner.infoThirdLine = owner.infoFirstLine = owner.infoSecondLine = "";
        owner.infoNote = "";
        owner.infoDetails = item.details;
        Audio427011.access$5100(owner);
        // This is set before showDialog(2), so the dialog sees that track info is showing.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
