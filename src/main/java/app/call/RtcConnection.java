package app.call;

import android.content.Intent;

// SKELETON: replaced by its owner
public class RtcConnection {
    public void bindCaptor(Intent data) {
    }

    public void createOffer(String ip) {
    }

    public void handleAnswer(String sdp, String ip) {
    }

    public void saveCandidate(int lineIndex, String mid, String candidate, String ip) {
    }

    public void free() {
    }
}
