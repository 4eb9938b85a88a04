package com.garmeza.lib.window.observers;

/**
 * Observer for Garmeza bar events, each reported through its own method.
 */
public interface IAchievementReached {
	public void onGarmezaBarClosed();
	public void onGarmezaSuccess();
	public void onGarmezaFailed();
	public void onGarmezaBarExpanded();
}
