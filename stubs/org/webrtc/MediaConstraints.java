// Stand-in for Android WebRTC's MediaConstraints: none are read here.
package org.webrtc;

public class MediaConstraints {
}
