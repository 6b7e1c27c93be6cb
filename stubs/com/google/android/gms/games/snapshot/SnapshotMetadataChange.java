/* Stand-in for Play Games' SnapshotMetadataChange (not the real library); unused. */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {

    public static class Builder {

        /**
         * The description is dropped, unlike Play Games.
         */
        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
