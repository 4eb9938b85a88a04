/*
 * Holds at most one IAchievementReached listener and forwards fail, close, expand and success
 * events to it. Each forwarder does nothing while no listener is registered, register replaces any
 * earlier listener, and unregister clears it.
 */
package com.garmeza.lib.webapp.callbacks;

import com.garmeza.lib.window.observers.IAchievementReached;

public class AchievementReachedCB {
    
    IAchievementReached callback;
    
    public void register(IAchievementReached cb){
        callback = cb;
    }
    
    public void onfail(){
        if(callback != null){
            callback.onGarmezaFailed();
        }    
    }
    
    public void onclose(){
        if(callback != null){
            callback.onGarmezaBarClosed();
        }
    }
    
    public void onexpand(){
        if(callback != null){
            callback.onGarmezaBarExpanded();
        }
    }
    
    public void onSucess(){
        if(callback != null){
            callback.onGarmezaSuccess();
        }
    }
    
    public void unregister(){
        callback = null;
    }

}
