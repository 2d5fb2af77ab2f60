package com.melverex;

/**
 * Adds test-only hooks to the streaming API.
 */
public interface StreamingApiInterfaceTestExtensions extends StreamingApi {

    //Test and development methods
    public void playClips();
    public boolean selectUrl(String url);


}
