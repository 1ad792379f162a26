/*
 * Lets the player view controller read track state and drive playback; AudioEpisodePlayer reports
 * times and durations in whole seconds and 1-based track numbers.
 */
package me.narr8.engines.utils;

public interface IPlayerInfoReciever {

	public abstract boolean isNextTrackAvialable();

	public abstract boolean isPrevTrackAvialable();

	public abstract boolean isPaused();

	public abstract String getTrackTitle();

	public abstract int getCurrentTime();

	public abstract int getTrackDuration();

	public abstract void playNext();

	public abstract void playPrev();

	public abstract void pause();

	public abstract void resume();

	public abstract void seekTo(int time);

	public abstract int getTracksCount();

	public abstract int getCurrentTrackNumber();

}
