/**
 * The quest table and the progress of the current quest (GameEngine.questManager).
 *
 * questTable rows, one per quest: [0] 0 locked, 1 open, 2 done (the engine writes 2 when it
 * leaves a quest scene with questActive set), [1] scene the player returns to, one-based, [2]
 * the id of the character who gives the quest, [3] talk group of the quest talk, [4] the quest's
 * scene, one-based, [5] goal (1 defeat every enemy, 0 reach the quest item before progress meets
 * [7]), [6] quest item, [7] limit of progress or -1. texts holds the quest panel's five lines per
 * quest. questStates[i][1] is 2 once quest i is taken.
 */
final class QuestManager {

	GameEngine engine;
	short[][] questTable;
	String[][] texts;
	short[][] questStates;
	int questIndex;       // the current quest row
	int questStep;        // fire-key talks counted by advanceStep
	int questTarget;      // the character the quest talk is with, -1 none
	int questProgress;
	int questTicks;       // goal 0: ticks in the quest scene, up to [7]
	int itemReached;      // 1 once the quest item is reached
	int returnFlag;       // 1 when the engine brings the player back from a quest scene
	int talkX;            // player position when the quest talk started
	int talkY;

	QuestManager(GameEngine engine) {
		this.engine = engine;
		questTable = new TableReader(getClass().getResourceAsStream("/quest.txt")).readShort2D(0);
		texts = TableReader.readStringTable("/t/quest.txt");
		questStates = new short[questTable.length][2];
		questTarget = -1;
	}

	/**
	 * The story opens quest questId.
	 */
	final void openQuest(int questId) {
		questTable[questId][0] = 1;
	}

	/**
	 * The story closes quest questId as done.
	 */
	final void finishQuest(int questId) {
		questTable[questId][0] = 2;
	}

	/**
	 * Clears the counters of the running attempt (a boss falls while a quest is active).
	 */
	final void reset() {
		questTicks = 0;
		itemReached = 0;
	}

	/**
	 * The goal is met: the attempt's counters are cleared and the quest is marked done at once,
	 * so the scene change that follows cannot start it again.
	 */
	final void complete() {
		reset();
		questTable[questIndex][0] = 2;
	}

	/**
	 * Runs on every play tick. A return from a quest scene clears the attempt; entering the scene
	 * of the taken, still open quest makes it active.
	 */
	final void updateStates() {
		if (returnFlag == 1) {
			returnFlag = 0;
			reset();
		}
		if (!engine.questActive && questStates[questIndex][1] == 2 && questTable[questIndex][0] == 1
				&& engine.level + 1 == questTable[questIndex][4]) {
			reset();
			engine.questActive = true;
		}
	}

	/**
	 * Makes the first open quest the current one.
	 */
	final void findActiveQuest() {
		for (int i = 0; i < questTable.length; i++) {
			if (questTable[i][0] == 1) {
				questIndex = i;
				return;
			}
		}
	}

	/**
	 * The quest giver is the talk target until the quest is taken.
	 */
	final void updateQuestTarget() {
		if (questStates[questIndex][1] != 2 && questTable[questIndex][0] == 1) {
			questTarget = questTable[questIndex][2];
		} else {
			questTarget = -1;
		}
	}

	/**
	 * The fire key in a town: one more talk, and talking to the quest giver takes the quest.
	 */
	final void advanceStep() {
		questStep++;
		if (!engine.talkOpen && engine.dialogCharIndex == questTarget) {
			questStates[questIndex][1] = 2;
		}
	}
}
