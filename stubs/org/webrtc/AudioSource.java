// Stand-in for Android WebRTC's AudioSource: no microphone here.
package org.webrtc;

public class AudioSource {
}
