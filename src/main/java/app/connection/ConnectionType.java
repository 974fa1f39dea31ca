/*
 * Kinds of connection, each saying whether it uses Wi-Fi and cellular and giving a short lowercase
 * name from toString. ConnectionManager maps ordinals back to constants, so the declaration order
 * (NONE 0, CELL 1, WIFI 2, BOTH 3) must be kept.
 */
package app.connection;

public enum ConnectionType {
	NONE {
		@Override
		public final boolean usesWifi() {
			return false;
		}

		@Override
		public final boolean usesCell() {
			return false;
		}

		@Override
		public String toString() {
			return "none";
		}
	},

	CELL {
		@Override
		public final boolean usesWifi() {
			return false;
		}

		@Override
		public final boolean usesCell() {
			return true;
		}

		@Override
		public String toString() {
			return "wwan";
		}
	},

	WIFI {
		@Override
		public final boolean usesWifi() {
			return true;
		}

		@Override
		public final boolean usesCell() {
			return false;
		}

		@Override
		public String toString() {
			return "wifi";
		}
	},

	BOTH {
		@Override
		public final boolean usesWifi() {
			return true;
		}

		@Override
		public final boolean usesCell() {
			return true;
		}

		@Override
		public String toString() {
			return "wiww";
		}
	};

	public abstract boolean usesWifi();

	public abstract boolean usesCell();
}
