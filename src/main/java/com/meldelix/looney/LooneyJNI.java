/*
 * Declares the Java side of a bridge into a native game library: every member is a static native
 * method, so the class holds no state and no logic, and each call runs synchronously in native
 * code on the caller's thread. Settings, economy, friends, boosts, notifications and analytics
 * calls all pass through here, and any state they share lives in the native library. Calling any
 * of these before the native library that implements them is loaded into the process throws
 * UnsatisfiedLinkError. JNI binds each method to a symbol built from the package, class and method
 * name, so renaming or moving any of them breaks that binding.
 */
package com.meldelix.looney;

import biz.eatsleepplay.toonrunner.BoostEntry;
import biz.eatsleepplay.toonrunner.FriendItem;
import biz.eatsleepplay.toonrunner.FriendProgressData;
import biz.eatsleepplay.toonrunner.FriendProgressReward;

import com.meldelix.looney.map.LooneyEpisodeData;

import java.util.HashMap;

/**
 * Native entry points into the game library.
 */
public class LooneyJNI {
	/**
	 * The boolean goes straight to native code; which client id each value selects is decided
	 * there.
	 */
	public native static void setClientIdByBool(boolean clientId);
	public native static void setLocale(String locale);
	public native static void setLanguage(String language);
	/**
	 * Volumes cross as float, as do the getBGMVol and getSFXVol results; no range is checked on
	 * the Java side, so any clamping happens natively.
	 */
	public native static void setBGMVol(float bgmVol);
	public native static void setSFXVol(float sfxVol);
	public native static float getBGMVol();
	public native static float getSFXVol();
	/**
	 * The int type is passed through unchanged; its valid values are defined only in native code.
	 */
	public native static void handleLocalNotificationClick(int type);
	public native static int addRequest(String gameRequestID, String recipient, String sender);
	public native static void addZoneTicketSender(String sender);
	public native static void clearZoneTicketSenders();
	public native static int getNumZoneTicketsReceived();
	/**
	 * The index is not checked against getNumZoneTicketsReceived here, so any bounds rule, and
	 * what an out-of-range index returns, belongs to native code.
	 */
	public native static String getZoneTicketSender(int idx);
	public native static boolean getUseHockeyApp();
	public native static boolean isInitializationComplete();
	public native static boolean isStartupCompleteAndOnline();
	public native static boolean isFreshInstall();
	/**
	 * The id array is handed over by reference with no copy or null check; testingMode and
	 * track_analytics are passed along unchanged.
	 */
	public native static void sendPushNotification(String[] idList, int testingMode, String message, boolean track_analytics);
	public native static void setAppLoadStartTime();
	public native static void requestNewReadPermissions(String curPermissions);
	public native static boolean showRequestPermissionsForThisZone();
	/**
	 * Unlike the other setters here this one returns a boolean; what true or false means is
	 * decided natively.
	 */
	public native static boolean setHasSeenTitanWelcome();
	public native static boolean hasSeenTitanWelcome();
	public native static boolean hasSeenFTUE();
	public native static boolean isNetworkConnected();
	public native static boolean wasFacebookIncentiveGranted();
	public native static boolean isFacebookIncentiveAvailable();
	/**
	 * Any value these set and query pairs keep is held in native state, since this class has no
	 * fields.
	 */
	public native static void setFriendsSendGiftsEnabled(boolean enabled);
	public native static boolean areFriendsSendGiftsEnabled();
	public native static void setLocalNotifLivesEnabled(boolean enabled);
	public native static boolean areLocalNotifLivesEnabled();
	public native static void setOtherNewsEnabled(boolean enabled);
	public native static boolean areOtherNewsEnabled();
	public native static boolean getShowMailboxInterstitial();
	public native static void setShowMailboxInterstitial(boolean eligible);
	public native static boolean getShownW2eGachaFtue();
	public native static void setShownW2eGachaFtue(boolean eligible);
	public native static boolean getCollectedW2eGachaFirstReward();
	public native static void setCollectedW2eGachaFirstReward(boolean eligible);
	public native static String getRandomW2eGachaReward();
	public native static void grantW2eGachaReward(String rewardType);
	public native static void setWasUserEverFacebookConnected();
	public native static boolean getWasUserEverFacebookConnected();
	/**
	 * Experiment state comes back as an int code whose values are defined natively.
	 */
	public native static int getExperiment(String expName);
	public native static boolean isUserInUnlockEpisodesOnInstallExperiment();
	public native static int getFirstIncompleteLevelInZone2();
	public native static int getFirstIncompleteLevelInZone3();
	public native static void setCardCollectionEventRewardCollected(boolean param);
	public native static boolean getCardCollectionEventRewardCollected();
	public native static void ztCardCollectionEventStatus(String param);
	public native static void w2eGrantedLive(int seconds, int context);
	public native static void setExpiration(String str1, String str2);
	public native static void setCooldown(String str1, String str2);
	public native static void removeCooldown(String str1, String str2);
	public native static void processStartOfAttemptAnalytics();
	public native static boolean hasPlayerInstalledAfterW2S();
	public native static void looneyEconomyCheckAndStartUpEconomy();
	/**
	 * Economy calls report success as boolean and balances as long, while inventory quantities and
	 * prices come back as int; storing a balance in an int narrows it and can lose its high bits.
	 */
	public native static boolean looneyEconomySpendConsumable(String item, String source);
	public native static boolean looneyEconomyPurchaseVirtualItemWithCoins(String item);
	public native static boolean looneyEconomyPurchaseVirtualItemWithBucks(String item);
	public native static boolean looneyEconomyPurchaseVirtualItemWithReason(String item1, String item2);
	public native static boolean looneyEconomyPurchaseVirtualItem(String item);
	public native static long looneyEconomyGetVirtualBalance(String item);
	public native static int looneyEconomyGetQuantityInInventory(String item);
	public native static boolean looneyEconomySpendVirtualItem(String item);
	public native static long looneyEconomyGetCoinBalance();
	public native static long looneyEconomyGetBuckBalance();
	public native static int looneyEconomyGetNumBucksToPurchaseVirtualItem(String item);
	public native static int looneyEconomyGetNumCoinsToPurchaseVirtualItem(String item);
	public native static void looneyEconomyApplyIncentive(String item1, String item2);
	public native static void ztInstall();
	public native static void ztVisit();
	public native static void ztEconomy(int int1, int int2, int int3, String str1);
	public native static void ztDemographic(String str1);
	/**
	 * JNI passes arguments by position, so these eight mixed int and String parameters must stay
	 * in the order the native side reads them.
	 */
	public native static void ztCount(int int1, String str1, String str2, String str3, String str4, String str5, String str6, int int2);
	public native static void ztCountSimple(int int1, int int2);
	public native static void ztMessage(String[] str1, String str2, String str3, String str4, String str5);
	public native static void gachaView(String str1);
	public native static void gachaClick(String str1);
	public native static void gachaClose();
	/**
	 * Takes and returns a plain int, so a price cannot exceed Integer.MAX_VALUE.
	 */
	public native static int looneyEconomyModifyMulliganPriceForExperiment(int param);
	public native static String getAppStoreUrl();
	public native static boolean isGachaCooldownActive();
	public native static void resetRequestTimer();
	public native static String getGachaCoolDownTimeRemaining();
	public native static void startGachaCoolDown();
	public native static void restoreGachaCooldownStartTime();
	public native static void flushTaxonomyBuffers();
	public native static String analyticsMgrGetLvlAttStr();
	public native static void looneyInitializationCoppaComplete(int age);
	/**
	 * The two strings and the app id are passed to native code without any check on the Java side.
	 */
	public native static void looneyInitialization(String zid, String token, int appId);
	/**
	 * Two ints go in and a boolean comes out; success or failure is reported by the native side.
	 */
	public native static boolean reduceVirtualCoins(int param_1, int param_2);
	public native static boolean shouldDisplayDataSync();
	public native static void remoteSync();
	public native static boolean isGooglePlusConnected();
	public native static void setGooglePlayWasConnected(boolean param);
	public native static boolean shouldDisplayGooglePlusPrompt();
	public native static void connectToGooglePlay();
	public native static void disconnectFromGooglePlay();
	public native static void inboxFiltersSave(boolean eligible);
	public native static void inboxFiltersUpdateLocalNotification();
	public native static String getConfigNewsTabSlotName();
	public native static void setHelpSurveyVersion(int ver);
	public native static int getHelpSurveyVersion();
	public native static void setRewardUserForHelpSurvey(boolean eligible);
	public native static boolean getRewardUserForHelpSurvey();
	public native static int getConfigHelpSurveyVersion();


	/**
	 * Level and zone numbers go over as raw ints with no range check before the native call.
	 */
	public native static void patchLevel(int levelNum);
	public native static void patchZone(int zoneNum);
	public native static void notifyMapReached();
	public native static boolean hasVerifiedLevelAssets(int zoneNum);

	public native static void beginHeartbeat();

	public native static void checkIfProgressRefreshRequired();
	public native static void helpFriendProgress(String friendId);
	public native static void helpCharacterProgress(String characterId);
	public native static void setFacebookPrestitialShown();
	public native static void setHeartBeating(boolean param);
	public native static void setSecsToSurfaceRateMeFromNow(int seconds);
	public native static int getSecsToSurfaceRateMe();
	public native static void setRateMeAndroidLastVersion(String version);
	public native static String getRateMeAndroidLastVersion();

	public native static int getNumTimesSeenStarterPack();
	public native static int getSecsToSurfaceStarterPack(boolean value);
	public native static void setSecsToSurfaceStarterPackFromNow(int seconds, boolean value);
	public native static void incrementNumTimesSeenStarterPack();
	public native static int getStarterPackVariant();

	public native static long getUnlimitedLivesPromoDuration();
	public native static boolean shouldShowUnlimitedLivesPromotionPopup();
	public native static long getUnlimitedLivesTimeRemainingCCE();

	/**
	 * Native code builds this array of LooneyEpisodeData, so that class must keep its name and
	 * package for native lookup; the signature does not rule out a null result.
	 */
	public native static LooneyEpisodeData[] getEpisodeData();
	public native static int getNumFriends();

	/**
	 * Declared as Object, like getGiftData, getExcludedPeople and getFBFriendsProfiles, so callers
	 * must cast; a wrong cast fails only at run time with ClassCastException.
	 */
	public native static Object getFriendByFbId(String id);

	/**
	 * FriendProgressData, FriendProgressReward, BoostEntry and FriendItem are named by these
	 * signatures, so moving or renaming them breaks what native code returns.
	 */
	public native static FriendProgressData[] getFriendProgressData();

	public native static FriendProgressReward[] getRewardsForFriends();
	public native static int getNumberOfFriendProgressRewardsAvailable();
	public native static int collectFriendProgressReward(boolean param, String str);
	public native static void resetUserData();
	public native static void saveLooneyUser();
	public native static String getPid();
	public native static String getClientId();
	public native static String getLanguage();
	public native static int getMeldelixAppId();
	public native static String getUserPictureUrl();
	public native static void setClientOSVersion(String version);
	public native static void setUserCountry(String country);
	public native static void setUserAppVersion(String version);

	public native static String getIdentityData();
	public native static void setFTUESeen(boolean seen);
	public native static void connectFacebook();
	public native static void disconnectFacebook();
	public native static boolean isFacebookConnected();
	public native static boolean isBoostSpinActive();
	public native static int getBucksSpent();
	public native static int getCoinsCollected();
	/**
	 * Returns an int rather than a long, so any value it gives is limited to 32 bits.
	 */
	public native static int getTimeNow();
	public native static int getConsecutiveDaysPlayed();
	public native static boolean getCoppaState();
	public native static int getConnectedSNID();
	public native static boolean getHasRewardedInviters();
	public native static void setHasRewardedInviters(boolean flag);
	public native static void incrementUserTimesRefilled();
	public native static void setUserZonesUnlocked(int zone);
	public native static void setLastFBConnectPromptZone();
	public native static boolean isTitan();
	public native static boolean isMecoDeprecated();
	public native static String getForceUpgradeTitle();
	public native static String getForceUpgradeMessage();
	public native static String getForceUpgradeButtonText();
	public native static boolean shouldForceUpgrade();
	public native static String getFriendFirstName(String profileId);
	public native static String getFriendPictureUrl(String profileId);
	public native static String getFriendZid(String profileId);
	public native static String getFriendSnuid(String profileId);
	public native static Object getGiftData(String type, String name);
	public native static String getUserZid();
	public native static String getVersion();
	/**
	 * These boost methods start with a capital letter; the JNI symbol is built from the exact
	 * name, so the case cannot be changed on one side alone.
	 */
	public native static BoostEntry GetBoostEntry(String shortBoostName);
	public native static void ForceBoost(String name, int level);
	/**
	 * The string array, boolean array and count go across unchecked; nothing here makes their
	 * lengths agree.
	 */
	public native static void DetermineBoosts(String[] boostStrings, boolean[] boostBool, int boosts);
	public native static BoostEntry[] GetTableBoostEntries(String filename, String tableType);
	public native static BoostEntry[] GetSelectedBoostsVec();
	public native static void ClearSelectedBoostsVec();
	public native static String GetBoostFillerTableForLevel(int level);
	public native static String GetBoostSafetyTableForLevel(int level);
	public native static String GetBoostDTOTableForLevel(int level);
	public native static int GetBoostSafetyNetTableCount(int val);
	/**
	 * The people array is passed by reference; the Java side neither copies it nor checks for null
	 * entries.
	 */
	public native static void addPeopleToExclusionList(String listName, String[] people);
	public native static Object getExcludedPeople(String listName);
	public native static int getUserAge();
	public native static void debugResetShindigData();
	public native static int getAndroidInterstitialRAMGateValue();

	public native static Object getFBFriendsProfiles(boolean isFirst);
	/**
	 * Generic types are erased at run time, so the JVM does not check what native code puts in
	 * this map; a key or value of another type shows up as ClassCastException when read.
	 */
	public native static HashMap<Integer, FriendItem> getFriendMapProgress();

	/**
	 * The same erasure applies: keys must be String and values Integer for callers' reads to
	 * succeed.
	 */
	public native static HashMap<String,Integer> getLevelHighScores(int zoneId);

	public native static String getExcludedDevices();

	public native static String getAnonZID();
	public native static String getAnonToken();

	/**
	 * Takes seconds as a double, unlike the int seconds of the other setSecsToSurface methods.
	 */
	public native static void setSecsToSurfaceHatsArrived(double seconds);
	public native static boolean shouldSurfaceHatsArrived();

	public native static void setSecsToSurfaceNoAdsPromoFromNow(int secsFromNow);
	public native static int getSecsToSurfaceNoAdsPromo();
	public native static int getNumTimesSeenNoAdsPromo();
	public native static void incrementNumTimeSeenNoAdsPromo();

	public native static void setAdvertiserId(String aid);

	public native static void logSplunk(String str1, String str2);
	/**
	 * Both strings go to native code unchecked; a null group or event is not caught on the Java
	 * side.
	 */
	public native static void playUISoundGroupEvent(String group, String event);
}
