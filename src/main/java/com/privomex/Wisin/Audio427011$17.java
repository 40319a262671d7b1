package com.privomex.Wisin;

final class Audio427011$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio427011 owner;

    Audio427011$17(Audio427011 this$0, AudioItem audioitem) {
        owner = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        owner.removeDialog(3);
        Audio427011.access$5300(owner);
        owner.infoHeading = item.label;
        if (trackInfo != null) {
            owner.infoFirstLine = trackInfo.firstLine;
            owner.infoSecondLine = trackInfo.secondLine;
            owner.infoThirdLine = trackInfo.thirdLine;
        } else {
            // With no track info, all three lines are blank, so old text is not shown again.
            owner.infoThirdLine = owner.infoFirstLine = owner.infoSecondLine = "";
        }
        owner.infoNote = "";
        owner.infoDetails = item.details;
        Audio427011.access$5100(owner);
        // This is set before showDialog(2), so the dialog sees that track info is showing.
        owner.showingTrackInfo = true;
        Audio427011.access$5500(owner);
        owner.showDialog(2);
    }
}
