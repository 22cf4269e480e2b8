/*
 * Times a stretch of code with wall-clock milliseconds. The start is taken at construction, each
 * checkpoint call stamps a ProfileCheckpoint, and end stamps the finish. toString turns these into
 * a readable breakdown, using -1 in mEnd to mean that end has not been called.
 */
package com.meldelix.sdk.economy.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An object for tracking timing information for a period of time in the code.
 */
public class Profile {

    private String mKey;
    private String mLogTag;
    private long mStart;
    private long mEnd;
    /**
     * The list is returned directly by getCheckPoints, so callers see and can change the live
     * checkpoints.
     */
    private List<ProfileCheckpoint> mCheckpoints;

    public Profile(String key, String logTag) {
        mKey = key;
        mLogTag = logTag;
        mStart = System.currentTimeMillis();
        // -1 marks an unfinished profile; toString then omits the end time, the final step and the
        // total.
        mEnd = -1;
        mCheckpoints = new ArrayList<ProfileCheckpoint>();
    }

    public void checkpoint(String description) {
        mCheckpoints.add(new ProfileCheckpoint(description));
    }

    public void end() {
        mEnd = System.currentTimeMillis();
    }

    public List<ProfileCheckpoint> getCheckPoints() {
        return mCheckpoints;
    }

    public long getEnd() {
        return this.mEnd;
    }

    public String getKey() {
        return this.mKey;
    }

    public String getLogTag() {
        return this.mLogTag;
    }

    public long getStart() {
        return this.mStart;
    }

    @Override
    public String toString() {
        // Example: start 1000, checkpoints at 1050 and 1200, end 1300 prints "1) 50ms", "2)
        // 150ms", "3) 100ms" to the end, and "TOTAL DURATION: 300ms".
        StringBuilder sb = new StringBuilder();
        sb
                .append(this.mKey);

        if (this.mCheckpoints.size() > 0) {
            sb
                    .append(" (")
                    .append(new Date(this.mStart).toString());

            if (this.mEnd != -1) {
                sb.append(" to ").append(new Date(this.mEnd).toString());
            }

            sb.append(")\n");

            // Each step is measured from the previous checkpoint, not from the start, so the step
            // times add up to the total.
            long lastTime = this.mStart;
            int index = 1;

            for (ProfileCheckpoint checkpoint : this.mCheckpoints) {
                long time = checkpoint.getTime();

                sb
                        .append(index)
                        .append(") ")
                        .append((time - lastTime))
                        .append("ms - ")
                        .append(checkpoint.getDescription())
                        .append('\n');

                lastTime = time;
                ++index;
            }

            if (this.mEnd != -1) {
                sb
                        .append(index)
                        .append(") ")
                        .append((this.mEnd - lastTime))
                        .append("ms - ")
                        .append(" To end of profile")
                        .append('\n');
                sb.append("TOTAL DURATION:  ").append((this.mEnd - this.mStart)).append("ms");
            }
        } else if (this.mEnd != -1) {
            sb.append(" - ").append((this.mEnd - this.mStart)).append("ms").append('\n');
        }
        return sb.toString();
    }
}
