/*
 * Action codes for liking an episode on four social networks, spaced ten apart.
 */
package me.narr8.statistic;

public class StatActionsVirality {
	public static final Integer EPISODE_LIKE_FB = 40;
	public static final Integer EPISODE_LIKE_TW = 50;
	public static final Integer EPISODE_LIKE_VK = 60;
	public static final Integer EPISODE_LIKE_GP = 80;

}
