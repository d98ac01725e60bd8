/**
 * One owned weapon or card (GameEngine.equipment, 40 entries, and cards, 13): the values copied
 * from its itemTable row, whether it is equipped, and per socket a random attribute and a gem.
 * SaveStore writes it and GameEngine's load reads it back.
 */
final class Equipment {

	int status;              // 0 empty, 1 holds an item
	boolean equipped;
	int typeId;              // weapon picture and weaponType
	int category;            // index into categoryNames, copied to weaponCategory
	short requiredLevel;
	short baseSockets;
	short physicalAttack;
	short magicAttack;
	short socketCount;
	int progress;
	int[] attributes;        // per socket: attribute 0..7
	int[][] attributeFlags;  // [attribute][socket]: 1 adds the attribute's value, -1 not yet
	int[][] sockets;         // [socket] = {1 gem set / -1 removed, gem item id or -1, 0}

	/**
	 * Empties the entry: status 0, nothing equipped, and fresh socket arrays for up to three
	 * sockets (three attribute rows fit the detail panel above the skill block).
	 */
	final void reset() {
		status = 0;
		equipped = false;
		typeId = 0;
		category = 0;
		requiredLevel = 0;
		baseSockets = 0;
		physicalAttack = 0;
		magicAttack = 0;
		socketCount = 0;
		progress = 0;
		attributes = new int[3];
		attributeFlags = new int[8][3];
		sockets = new int[3][3];
	}
}
