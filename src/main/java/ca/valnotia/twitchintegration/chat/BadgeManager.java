package ca.valnotia.twitchintegration.chat;

public class BadgeManager extends ImageManager {
    public BadgeManager() {
        super("badgeset.json", "badgeMap.json");
    }

    // Rebuilds the badge map once the badges were fetched again
    public void resetBadges() {
        resetMap();
    }
}
