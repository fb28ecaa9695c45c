// Stand-in for the native WebRTC engine (stubs/webrtc): constraints, never read by the stand-in.
package org.webrtc;

public class MediaConstraints {}
