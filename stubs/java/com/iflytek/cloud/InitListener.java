// Stand-in for the iFlytek speech SDK (a cloud speech engine that can't be had here): only the members that Speak calls.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
