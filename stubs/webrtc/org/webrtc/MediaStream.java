// Stand-in for the native WebRTC engine (stubs/webrtc): the phone carries no media streams.
package org.webrtc;

public class MediaStream {}
