package screen.recorder.facecam.utils;

public class EventCatalogChange {
    private final String isChange;

    public EventCatalogChange(String mIsChange) {
        this.isChange = mIsChange;
    }

    /**
     * @return true if the event was created with the value "true", false otherwise
     */
    public boolean isChange() {
        // The check is case-sensitive; only the exact string "true" counts.
        return this.isChange.equals("true");
    }
}
