/*
 * Loads a compiled script resource and runs it one command per game tick. runScript fills
 * IsoMap.mapBytes, reads a table of label offsets, parses a run of data blocks into the public row
 * tables, and copies the remaining bytes into code. Each block is a 0x1e marker, a kind byte and
 * key/value pairs ending at 0x1f. Execution goes through a small call stack: pushCallFrame starts
 * a label and tick calls runCommand, which first waits on pause, busy state, timers, walking
 * actors and queued moves. It then decodes one opcode and its big-endian operands through read
 * helpers that advance the top frame's position. Other game code reads the tables through
 * getTableRow and the name lookups, and resumes or triggers labels through setPendingSlot.
 */
package unnamed;

public final class ScriptRunner {

	/*Multipliers added to actor row fields 3-9, indexed by actor row field 17*/
	private final static byte[][] ENCODING_TABLE = { {3,1,1,2,0,1,1},{2,2,2,1,0,1,1},{1,3,3,1,0,2,3} };

	/**
	 * Read offset into code for each call frame; the read helpers always use the entry at
	 * stackDepth-1.
	 */
	private int readPositions[] = new int[10];
	/**
	 * Label number each frame was started from, stored by pushCallFrame.
	 */
	private int stackValues[] = new int[10];
	/**
	 * Only indices 3 to 7 are used; -1 means nothing is queued, and setPendingSlot clears an entry
	 * after running it.
	 */
	private int slotValues[] = new int[8]; /*Labels queued for slot events 3 to 7*/
	/**
	 * Code offset for each label byte; runScript rebases them from resource offsets to code
	 * offsets, and 0 marks a label the header did not define.
	 */
	private int labelOffsets[] = new int[256];
	/**
	 * Actor indices the script waits on until none of them has a walk target; null when not
	 * waiting.
	 */
	private int waitingIds[] = null;
	/**
	 * Raw byte pairs from a kind 7 block, ended by -1; getTableRow hands out the whole array for
	 * table 7 and for rows that miss table 4.
	 */
	private int pairTable[] = new int[100];
	/**
	 * Unsigned bytes collected from key 0x14 of every kind 9 block, in order, and passed whole to
	 * showMenu.
	 */
	private int valueList[] = new int[10];

	/**
	 * Target x and y of a two-leg move set by opcode 0x34; while non-null, runCommand advances the
	 * move instead of running commands.
	 */
	private int pendingCoords[] = null;
	
	/**
	 * Indexed by the key-0 byte of kind 0 blocks; field 1 holds a names index and field 17 selects
	 * the ENCODING_TABLE row.
	 */
	public int actorRows[][] = new int[25][21];
	/**
	 * Snapshot of actorRows taken only on the first runScript, so opcode 0x43 restores rows as the
	 * first resource defined them.
	 */
	public int actorRowsBackup[][] = new int[25][21];

	/**
	 * Filled by kind 4 blocks and used as table 0 by getTypedRow and opcodes 0x25 and 0x26.
	 */
	public int itemRows[][] = new int[37][8];
	/**
	 * Filled by kind 1 blocks; table 1 for getTypedRow and the item opcodes.
	 */
	public int spellRows[][] = new int[42][10];
	/**
	 * Filled by kind 2 blocks; table 2 for getTypedRow and the item opcodes.
	 */
	public int tileRows[][] = new int[11][14];

	/**
	 * Filled by kind 9 blocks and read through getTableRow(9, row) by opcode 0x2f.
	 */
	public int textRows[][] = new int[10][21];
	
	/**
	 * Filled by kind 6 blocks.
	 */
	public int groupRows[][] = new int[25][7];
	/**
	 * Kind 5 blocks fill this, routeRows and routeTargets at the same index.
	 */
	public int monsterRows[][] = new int[9][15];
	/**
	 * Route bytes from key 0x02 of kind 5 blocks, ended by -1.
	 */
	public int routeRows[][] = new int[9][15];
	public int routeTargets[][] = new int[9][15]; /*Targets for routes*/

	/**
	 * Filled by kind 8 blocks.
	 */
	public int areaRows[][] = new int[10][15];

	/**
	 * Filled by kind 10 blocks and cleared by resetState; pickRandomOutcome scans it from row 1.
	 */
	public int randomRows[][] = new int[30][4];

	/*Main and temporary utility variables*/
	private int stackDepth = 0;
	/**
	 * Sum of tick deltas since opcode 0x0b started the current wait.
	 */
	private int timer = 0;
	/**
	 * Wait length from opcode 0x0b; -1 means no wait is active.
	 */
	private int timerLimit = -1;

	/**
	 * Next free slot in names, reset by each runScript.
	 */
	private int nameCount = 0;
	/**
	 * Next free slot in valueList.
	 */
	private int valueCount = 0;

	private IsoMap host = null;

	/**
	 * Inline names from block keys 0x01; rows store the index into this array rather than the
	 * text.
	 */
	private String names[] = new String[255];

	/**
	 * Script bytes after the data blocks; label offsets and frame positions index into it.
	 */
	private byte code[] = null;
	
	/**
	 * Latest constructed runner, reached by the static pushCallFrame.
	 */
	private static ScriptRunner instance = null;

	/**
	 * State of the opcode 0x34 move (axis mode, actor, step) and the actor whose status icon
	 * opcode 0x35 set, which the next tick resets; -1 means none.
	 */
	private byte targetMode = 0,targetIndex = 0,phase=0,pendingEntity = -1;

	/**
	 * Set by opcode 0x3c; runCommand does nothing until setPendingSlot clears it.
	 */
	public boolean stopped = false;

	/**
	 * True until the first runScript has copied actorRows into actorRowsBackup.
	 */
	private boolean firstRun = true;

	/**
	 * Registers itself as the static instance before any script runs, since pushCallFrame works
	 * only through it.
	 */
	public ScriptRunner(IsoMap host) {
		this.host = host;
		instance = this;
		resetState();
	}

	/**
	 * Clears execution and parse state for a new script. The row tables other than randomRows keep
	 * their contents, so a new resource overwrites only the rows its blocks name.
	 */
	private final void resetState() {
		/*Reset variables*/
		slotValues[3] = slotValues[4] = slotValues[5] = slotValues[6] = slotValues[7] = -1;

		// An empty counter list is just the -1 terminator in the first entry.
		pairTable[0] = -1;

		stackDepth = timer = 0;
		timerLimit = -1;
		nameCount = 0;
		waitingIds = null;
		code = null;
		valueCount = 0;
		pendingCoords = null;
		pendingEntity = -1;
		stopped = false;

		for(int i = 0;i < valueList.length;i++) valueList[i] = 0;
		
		for(int i = 0;i < 10;i++) readPositions[i] = stackValues[i] = 0;
		for(int i = 0;i < labelOffsets.length;i++) labelOffsets[i] = 0;
		
		for(int i = 0;i < 30;i++) {
			for(int j = 0;j < 4;j++) randomRows[i][j] = 0;
		}
	}

	/**
	 * Loads and starts the script resource named by refId; a null id is ignored and leaves the
	 * current script running. Parsing must finish before code is built, because label offsets are
	 * rebased against the position where the blocks end.
	 */
	public final void runScript(String refId) {

		if( refId == null ) return;

		resetState();

		// Used as the end of the script bytes: the code array spans from the end of the blocks up
		// to this value.
		int mapSize = IsoMap.readMapResource(refId);
		int tempPos,j;

		// Byte 0 holds the label count, and each 3-byte entry holds a label number and a
		// big-endian offset. With 2 labels the entries start at 1 and 4, and the loop exits with
		// tempPos at 7, the first block marker.
		for(tempPos = 1; tempPos < IsoMap.mapBytes[0] * 3;tempPos+=3) { /*Read local labels offsets*/
			labelOffsets[IsoMap.mapBytes[tempPos] & 0xFF] = (((char)IsoMap.mapBytes[tempPos+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[tempPos+2]) & 0xFF) << 0;
		}

		// The post-increment steps past the 0x1e marker, and each parser receives the position
		// after the kind byte and returns the position after the block's 0x1f. The first byte that
		// is not 0x1e ends the loop and has already been passed.
		for(;IsoMap.mapBytes[tempPos++] == 0x1e;) {
			if(IsoMap.mapBytes[tempPos] == 0) tempPos = parseActorBlock(++tempPos);
			else if (IsoMap.mapBytes[tempPos] == 1) tempPos = parseItemBlock(++tempPos);
			else if (IsoMap.mapBytes[tempPos] == 2) tempPos = parseTileBlock(++tempPos);
			else if (IsoMap.mapBytes[tempPos] == 4) tempPos = parseEffectBlock(++tempPos);
			else if (IsoMap.mapBytes[tempPos] == 5) tempPos = parseRouteBlock(++tempPos);
			else if (IsoMap.mapBytes[tempPos] == 6) tempPos = parseGroupBlock(++tempPos);
			else if (IsoMap.mapBytes[tempPos] == 7) tempPos = parseCounterBlock(++tempPos);
			else if (IsoMap.mapBytes[tempPos] == 8) tempPos = parseAreaBlock(++tempPos);
			else if (IsoMap.mapBytes[tempPos] == 9) tempPos = parseTextBlock(++tempPos);
			else if (IsoMap.mapBytes[tempPos] == 10) tempPos = parseLevelBlock(++tempPos);
		}

		/*Make a copy*/
		if(firstRun) {
			// Taken once, after the first resource's actor blocks are parsed.
			for(j = 0;j < actorRows.length;j++) System.arraycopy(actorRows[j],0,actorRowsBackup[j],0,actorRowsBackup[j].length);
			firstRun = false;
		}

		// Two more bytes after the one that ended the block loop are skipped; code begins here.
		tempPos+=2;

		// Turns resource offsets into code offsets: a label at resource offset 120 with code
		// starting at 40 becomes 80. Zero entries stay 0 as undefined labels.
		for(j = 0;j < labelOffsets.length;j++) {
			if( labelOffsets[j] != 0 ) labelOffsets[j] -= tempPos;
		}

		/*Copy all the content onto memory*/
		code = new byte[mapSize - tempPos];

		System.arraycopy(IsoMap.mapBytes,tempPos, code, 0, code.length);

		// Label 1 is the entry point; tick runs it from the next call on.
		pushCallFrame(1); //start executing script!
	}

	/**
	 * Parses one kind 0 block of key/value pairs into actorRows at the row named by key 0. Key
	 * 0x01 is a length-prefixed name stored into names, keys 0x0e, 0x07 and 0x0f take a big-endian
	 * 16-bit value, and any other key takes one unsigned byte. Returns the position just past the
	 * 0x1f terminator.
	 */
	private final int parseActorBlock(int t) {
		byte actorIndex = 0;
		int actorAttrs[] = new int[21];

		for(;IsoMap.mapBytes[t] != 0x1f;t++) {
			if(IsoMap.mapBytes[t] == 0x01) {
				// The length byte is at t+1 and the text starts at t+2; the row keeps only the
				// names index.
				names[nameCount] = new String(IsoMap.mapBytes,t+2,IsoMap.mapBytes[t+1]);
				actorAttrs[IsoMap.mapBytes[t]] = nameCount++;
				// Moves t onto the last text byte, so the loop's t++ lands on the next key.
				t+=IsoMap.mapBytes[t+1] + 1;
			} else if(IsoMap.mapBytes[t] == 0x0e || IsoMap.mapBytes[t] == 0x07 || IsoMap.mapBytes[t] == 0x0f ){
				actorAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
				t+=2;
			} else {
				if(IsoMap.mapBytes[t] == 0x00) actorIndex = IsoMap.mapBytes[t+1];
				// The array index uses t before the increment and the value uses it after, so the
				// key is at t and its value at t+1. Example: bytes 04 07 set field 4 to 7, and the
				// loop's t++ moves past 07.
				actorAttrs[IsoMap.mapBytes[t++]] = (char)IsoMap.mapBytes[t] & 0xFF;
			}
		}

		// A block without key 0 writes row 0; the whole 21-field row is replaced, so keys the
		// block omits become 0.
		System.arraycopy(actorAttrs,0,actorRows[actorIndex],0,actorAttrs.length);

		t++;

		return t;
	}

	/**
	 * Parses a kind 1 block into spellRows. A name key whose next byte has high nibble 0xF holds a
	 * 16-bit text-table id instead of inline text, the same 0xF000 tag resolveName checks. Key
	 * 0x05 is 24-bit, 0x09 is 16-bit, 0x06 is a flag with no value byte, and other keys take a
	 * signed byte.
	 */
	private final int parseItemBlock(int t) {
		byte itemIndex = 0;
		byte idType;
		int itemAttrs[] = new int[10];

		for(;IsoMap.mapBytes[t] != 0x1f;t++) {
			if(IsoMap.mapBytes[t] == 0x01) {
				// Example: bytes F0 12 store 0xF012, which resolveName turns into text id 0x12.
				if(((idType = IsoMap.mapBytes[t+1])&0xf0) == 0xf0) {
					itemAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
					t+=2;
				} else {
					names[nameCount] = new String(IsoMap.mapBytes,t+2,IsoMap.mapBytes[t+1]);
					itemAttrs[IsoMap.mapBytes[t]] = nameCount++;
					t+=IsoMap.mapBytes[t+1] + 1;
				}
			} else if(IsoMap.mapBytes[t] == 0x05){
				itemAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 16 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+3]) & 0xFF) << 0;
				t+=3;
			} else if(IsoMap.mapBytes[t] == 0x09){
				itemAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
				t+=2;
			} else if(IsoMap.mapBytes[t] == 0x06){
				// No value byte follows, so only the loop's t++ advances past the key.
				itemAttrs[IsoMap.mapBytes[t]] = 0x01; //boolean value
			} else {
				if(IsoMap.mapBytes[t] == 0x00) itemIndex = IsoMap.mapBytes[t+1];
				// Unlike actor blocks the byte is not masked, so values above 127 are stored
				// negative.
				itemAttrs[IsoMap.mapBytes[t++]] = IsoMap.mapBytes[t];
			}
		}

		System.arraycopy(itemAttrs, 0, spellRows[itemIndex], 0, itemAttrs.length);

		t++;

		return t;
	}

	/**
	 * Parses a kind 2 block into tileRows, with names handled as in item blocks. Key 0x05 is
	 * 24-bit, 0x0d is 16-bit, 0x04 is a valueless flag, and other keys take an unsigned byte.
	 */
	private final int parseTileBlock(int t) {
		byte terrainIndex = 0;
		byte idType;
		int terrainAttrs[] = new int[14];

		for(;IsoMap.mapBytes[t] != 0x1f;t++) {
			if(IsoMap.mapBytes[t] == 0x01) {
				if(((idType = IsoMap.mapBytes[t+1])&0xf0) == 0xf0) {
					terrainAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
					t+=2;
				} else {
					names[nameCount] = new String(IsoMap.mapBytes,t+2,IsoMap.mapBytes[t+1]);
					terrainAttrs[IsoMap.mapBytes[t]] = nameCount++;
					t+=IsoMap.mapBytes[t+1] + 1;
				}
			} else if(IsoMap.mapBytes[t] == 0x05){
				terrainAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 16 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+3]) & 0xFF) << 0;
				t+=3;
			} else if(IsoMap.mapBytes[t] == 0x0d){
				terrainAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
				t+=2;
			} else if(IsoMap.mapBytes[t] == 0x04){
				terrainAttrs[IsoMap.mapBytes[t]] = 0x01; //boolean value
			} else {
				if(IsoMap.mapBytes[t] == 0x00) terrainIndex = IsoMap.mapBytes[t+1];
				terrainAttrs[IsoMap.mapBytes[t++]] = (char)IsoMap.mapBytes[t] & 0xFF;
			}
		}

		System.arraycopy(terrainAttrs,0,tileRows[terrainIndex],0,terrainAttrs.length);

		t++;

		return t;
	}

	/**
	 * Parses a kind 4 block into itemRows. Key 0x07 is 16-bit, names work as in item blocks, and
	 * other keys take a signed byte.
	 */
	private final int parseEffectBlock(int t) {
		byte effectIndex = 0;
		byte idType;
		int effectAttrs[] = new int[8];

		for(;IsoMap.mapBytes[t] != 0x1f;t++) {
			if(IsoMap.mapBytes[t] == 0x01) {
				if(((idType = IsoMap.mapBytes[t+1])&0xf0) == 0xf0) {
					effectAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
					t+=2;
				} else {
					names[nameCount] = new String(IsoMap.mapBytes,t+2,IsoMap.mapBytes[t+1]);
					effectAttrs[IsoMap.mapBytes[t]] = nameCount++;
					t+=IsoMap.mapBytes[t+1] + 1;
				}
			} else if(IsoMap.mapBytes[t] == 0x07){
				effectAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
				t+=2;
			} else {
				if(IsoMap.mapBytes[t] == 0x00) effectIndex = IsoMap.mapBytes[t+1];
				effectAttrs[IsoMap.mapBytes[t++]] = IsoMap.mapBytes[t];
			}
		}

		System.arraycopy(effectAttrs, 0, itemRows[effectIndex], 0, effectAttrs.length);

		t++;

		return t;
	}

	/**
	 * Parses a kind 5 block into monsterRows, routeRows and routeTargets at the index given by key
	 * 0. Each key 0x02 appends one byte to the route list and each 0x03 appends one to the target
	 * list, so repeated keys build sequences; keys 0x06, 0x0d and 0x0e are 16-bit.
	 */
	private final int parseRouteBlock(int t) {
		byte monsterIndex = 0;
		byte byteValue;
		int monsterAttrs[] = new int[15];
		int routePositions[] = new int[15];
		int targetPositions[] = new int[15];

		int routePos = 0;
		int targetPos = 0;

		for(;IsoMap.mapBytes[t] != 0x1f;t++) {
			if(IsoMap.mapBytes[t] == 0x01) {
				if(((byteValue = IsoMap.mapBytes[t+1])&0xf0) == 0xf0) {
					monsterAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
					t+=2;
				} else {
					names[nameCount] = new String(IsoMap.mapBytes,t+2,IsoMap.mapBytes[t+1]);
					monsterAttrs[IsoMap.mapBytes[t]] = nameCount++;
					t+=IsoMap.mapBytes[t+1] + 1;
				}
			} else if(IsoMap.mapBytes[t] == 0x06 || IsoMap.mapBytes[t] == 0x0d || IsoMap.mapBytes[t] == 0x0e){
				monsterAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
				t+=2;
			} else if(IsoMap.mapBytes[t] == 0x02){
				// The pre-increment reads the byte after the key, and the loop's t++ then moves to
				// the next key.
				routePositions[routePos++] = IsoMap.mapBytes[++t]; //the route
			} else if(IsoMap.mapBytes[t] == 0x03) {
				targetPositions[targetPos++] = IsoMap.mapBytes[++t];
			} else {
				if(IsoMap.mapBytes[t] == 0x00) monsterIndex = IsoMap.mapBytes[t+1];
				monsterAttrs[IsoMap.mapBytes[t++]] = IsoMap.mapBytes[t];
			}
		}

		// Marks the end of both lists; with 15 slots, a list holds at most 14 entries before this
		// marker.
		targetPositions[targetPos] = routePositions[routePos] = -1;

		System.arraycopy(monsterAttrs,0,monsterRows[monsterIndex],0,monsterAttrs.length);
		System.arraycopy(targetPositions,0,routeTargets[monsterIndex],0,targetPositions.length);
		System.arraycopy(routePositions,0,routeRows[monsterIndex],0,routePositions.length);

		t++;

		return t;
	}

	/**
	 * Parses a kind 6 block into groupRows; key 0x02 is 16-bit and other keys take an unsigned
	 * byte.
	 */
	private final int parseGroupBlock(int t) {
		byte groupIndex = 0;
		int groupAttrs[] = new int[7];

		for(;IsoMap.mapBytes[t] != 0x1f;t++) {
			if(IsoMap.mapBytes[t] == 0x02){
				groupAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
				t+=2;
			} else {
				if(IsoMap.mapBytes[t] == 0x00) groupIndex = IsoMap.mapBytes[t+1];
				groupAttrs[IsoMap.mapBytes[t++]] = (char)IsoMap.mapBytes[t] & 0xFF;
			}
		}

		System.arraycopy(groupAttrs,0,groupRows[groupIndex],0,groupAttrs.length);

		t++;

		return t;
	}

	/**
	 * Parses a kind 7 block as plain byte pairs with no keys, replacing pairTable from its start
	 * and ending it with -1. The check for 0x1f happens only before each pair, so the block must
	 * hold whole pairs.
	 */
	private final int parseCounterBlock(int t) {
		int counterPos = 0;

		for(;IsoMap.mapBytes[t] != 0x1f;) {
			pairTable[counterPos++] = IsoMap.mapBytes[t++];
			pairTable[counterPos++] = IsoMap.mapBytes[t++];
		}

		pairTable[counterPos] = -1;

		t++;

		return t;
	}

	/**
	 * Parses a kind 8 block into areaRows. Key 0x0e is 16-bit and 0x06 is 24-bit, names work as in
	 * item blocks, and other keys take a signed byte.
	 */
	private final int parseAreaBlock(int t) {
		byte zoneIndex = 0;
		byte byteValue;
		int zoneAttrs[] = new int[15];

		for(;IsoMap.mapBytes[t] != 0x1f;t++) {
			if(IsoMap.mapBytes[t] == 0x01) {
				if(((byteValue = IsoMap.mapBytes[t+1])&0xf0) == 0xf0) {
					zoneAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
					t+=2;
				} else {
					names[nameCount] = new String(IsoMap.mapBytes,t+2,IsoMap.mapBytes[t+1]);
					zoneAttrs[IsoMap.mapBytes[t]] = nameCount++;
					t+=IsoMap.mapBytes[t+1] + 1;
				}
			} else if(IsoMap.mapBytes[t] == 0x0e){
				zoneAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
				t+=2;
			} else if(IsoMap.mapBytes[t] == 0x06) {
				zoneAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 16 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+3]) & 0xFF) << 0;
				t+=3;
			} else {
				if(IsoMap.mapBytes[t] == 0x00) zoneIndex = IsoMap.mapBytes[t+1];
				zoneAttrs[IsoMap.mapBytes[t++]] = IsoMap.mapBytes[t];
			}
		}

		System.arraycopy(zoneAttrs,0,areaRows[zoneIndex],0,zoneAttrs.length);

		t++;

		return t;
	}

	/**
	 * Parses a kind 9 block into textRows. Keys 0x01 and 0x02 hold 16-bit values, each key 0x14
	 * appends a byte to the shared valueList, and other keys take an unsigned byte.
	 */
	private final int parseTextBlock(int t) {
		byte textIndex = 0;
		int textAttrs[] = new int[21];

		for(;IsoMap.mapBytes[t] != 0x1f;t++) {
			if(IsoMap.mapBytes[t] == 0x01 || IsoMap.mapBytes[t] == 0x02) {
				textAttrs[IsoMap.mapBytes[t]] = (((char)IsoMap.mapBytes[t+1]) & 0xFF) << 8 | (((char)IsoMap.mapBytes[t+2]) & 0xFF) << 0;
				t+=2;
			} else if(IsoMap.mapBytes[t] == 0x14) {
				valueList[valueCount++] = (char)IsoMap.mapBytes[++t] & 0xFF;
			} else {
				if(IsoMap.mapBytes[t] == 0x00) textIndex = IsoMap.mapBytes[t+1];
				textAttrs[IsoMap.mapBytes[t++]] = (char)IsoMap.mapBytes[t] & 0xFF;
			}
		}

		System.arraycopy(textAttrs,0,textRows[textIndex],0,textAttrs.length);

		t++;

		return t;
	}

	/**
	 * Parses a kind 10 block into randomRows: four fields, each a key followed by one unsigned
	 * byte.
	 */
	private final int parseLevelBlock(int t) {
		byte levelIndex = 0;
		int levelAttrs[] = new int[4];

		for(;IsoMap.mapBytes[t] != 0x1f;t++) {
			if(IsoMap.mapBytes[t] == 0x00) levelIndex = IsoMap.mapBytes[t+1];
			levelAttrs[IsoMap.mapBytes[t++]] = (char)IsoMap.mapBytes[t] & 0xFF;
		}

		System.arraycopy(levelAttrs,0,randomRows[levelIndex],0,levelAttrs.length);

		t++;

		return t;
	}

	/**
	 * Reads the next unsigned byte of the top frame and advances its position; a frame must be on
	 * the stack.
	 */
	private final int readByte() {
		int value = ((char)code[readPositions[stackDepth-1]] & 0xFF);
		readPositions[stackDepth-1] += 1;
		return value;
	}

	/**
	 * Reads a big-endian 24-bit unsigned value; bytes 01 02 03 give 0x010203.
	 */
	private final int readInt24() {
		int value = (((char)code[readPositions[stackDepth-1]+0] & 0xFF) << 16 | ((char)code[readPositions[stackDepth-1]+1] & 0xFF) << 8 | ((char)code[readPositions[stackDepth-1]+2] & 0xFF) << 0);
		readPositions[stackDepth-1] += 3;
		return value;
	}

	/**
	 * Reads a big-endian 16-bit unsigned value, so the 0xF000 tag of text references keeps its
	 * high bits.
	 */
	private final int readShort() {
		int value = ((char)code[readPositions[stackDepth-1]+0] & 0xFF) << 8 | ((char)code[readPositions[stackDepth-1]+1] & 0xFF) << 0;
		readPositions[stackDepth-1] += 2;
		return value;
	}

	/**
	 * Decodes length bytes with the platform default charset.
	 */
	private final String readString(int length) {
		String text = new String(code,readPositions[stackDepth-1],length);
		readPositions[stackDepth-1] += length;
		return text;
	}

	/**
	 * Runs at most one script step per call. Waiting states are checked in a fixed order, and each
	 * returns early; the opcode is consumed only after all of them pass, so a blocked call retries
	 * the same command next time.
	 */
	private final void runCommand(long delta) {
		String hu = null;
		int localTemp1 = 0;
		int instruction;
		int i1, i2, i3, i4, i5, i6, i7,o5,o6;
		int readPosition = readPositions[stackDepth-1];
		// Read before the gates but not consumed, so a stopped or waiting script keeps its
		// position.
		instruction = code[readPosition];

		if(stopped) return;
		if(host.paused) return;

		// The icon set by opcode 0x35 is reset on the next tick that gets past the pause checks,
		// even if the host is busy.
		if(pendingEntity >= 0){
			UnitLogic.setStatusIcon(IsoMap.actors[pendingEntity],(byte)0);
			pendingEntity = -1;
		}

		if(host.isBusy()) return;
		// Example: a wait of 500 with a delta of 16 per tick blocks 31 ticks; the 32nd reaches
		// 512, clears the wait and runs the next command in the same call.
		if(timerLimit >= 0 ) {
			timer += delta;
			if(timer < timerLimit) return;
			else timerLimit = -1;
		}

		/*Wait for actors*/
		if(waitingIds != null) {
			// Actors that no longer exist are not waited for; any listed actor with a walk target
			// blocks the step.
			for(localTemp1 = 0; localTemp1 < waitingIds.length;localTemp1++) {
				if(IsoMap.actors[waitingIds[localTemp1]] != null && IsoMap.actors[waitingIds[localTemp1]].walkTarget[0] != -1) return;
			}
			waitingIds = null; /*No more actors are being waited*/
		}

		/*An actor need to move to coords in the map*/
		if(pendingCoords != null) {
			// Phase 0 walks along one axis first: modes 0 and 1 keep x and take the target y, and
			// other modes keep y and take the target x. Phase 1 starts the direct walk to both
			// coordinates once that leg ends. Phase 2 re-enables input and clears the move when
			// the actor arrives. Every phase returns, so the next command runs only on a later
			// tick.
			switch(phase){
			case 0:
				host.setInputEnabled(false);
				host.selectActor((int)targetIndex);
				if(targetMode==0 || targetMode==1) UnitLogic.setTarget(IsoMap.actors[(int)targetIndex],IsoMap.actors[(int)targetIndex].position[0],pendingCoords[1]);
				else UnitLogic.setTarget(IsoMap.actors[(int)targetIndex],pendingCoords[0],IsoMap.actors[(int)targetIndex].position[1]);
				UnitLogic.setState(IsoMap.actors[(int)targetIndex],(byte)2);
				UnitLogic.setStat(IsoMap.actors[(int)targetIndex],7,900,this);
				phase=1;
				return;
			case 1:
				if(IsoMap.actors[(int)targetIndex].walkTarget[0]==-1) {
					UnitLogic.setState(IsoMap.actors[(int)targetIndex],(byte)3);
					UnitLogic.setStat(IsoMap.actors[(int)targetIndex],7,400,this);
					UnitLogic.setTarget(IsoMap.actors[(int)targetIndex],pendingCoords[0],pendingCoords[1]);
					phase=2;
					return;
				}
				break;
			case 2:
				if(IsoMap.actors[(int)targetIndex].walkTarget[0] == -1) {
					host.setInputEnabled(true);
					pendingCoords = null;
				}
				break;
			}
			return;
		}

		// Consumes the opcode so operand reads start after it.
		readPositions[stackDepth-1]++;

		/*Dispatch call using the current value*/
		switch (instruction) {
		case 0x00:
			System.err.println("1) Never should have gotten here!!!");
			return;
		case 0x01:
			System.err.println("2) Never should have gotten here!!!");
			return;
		case 0x02:
			popCallFrame();
			return;
		case 0x03:
			i1 = readShort();
			IsoMap.setChatPrefix(null);
			// An operand with high nibble 0xF names a text-table entry by its low 12 bits and has
			// no inline bytes; otherwise the value is the length of the inline text that follows.
			// Example: 0xF012 shows text 18, and 0x0005 reads five bytes.
			host.setWrappedChat(((i1&0xf000) == 0xf000)?IsoMap.text(i1&0xfff):readString(i1));
			host.showChat();
			return;
		case 0x04:
			i1 = readByte();
			i2 = readByte();
			host.setScreenSize(i1,i2);
			return;
		case 0x05:
			i1 = readByte();
			return;
		case 0x06:
			i1 = readByte();
			return;
		case 0x07:
			IsoMap.flag = readByte()==1;
			return;
		case 0x08:
			// A load failure is printed and the title string is still read, keeping the position
			// aligned with the next command.
			try {
				host.loadMapData(readString(readByte()));
			} catch(Exception ex) { ex.printStackTrace(); };
			host.setTitle(readString(readByte()));
			return;
		case 0x09:
			i1 = readByte();
			hu = readString(i1);
			return;
		case 0x0a:
			i1 = readByte();
			i2 = readInt24();
			host.setTileAt(i1,i2);
			return;
		case 0x0b:
			i2 = readShort();
			timerLimit = i2;
			timer = 0;
			return;
		case 0x0c:
			IsoMap.setState((byte)0);
			return;
		case 0x0d:
			readByte();
			return;
		case 0x0e:
			// Selectors 0 to 4 pick slots 3 to 7, and the next byte is the label to queue.
			switch(readByte()) {
			case 0:
				slotValues[3] = readByte();
				break;
			case 1:
				slotValues[4] = readByte();
				break;
			case 2:
				slotValues[5] = readByte();
				break;
			case 3:
				slotValues[6] = readByte();
				break;
			case 4:
				slotValues[7] = readByte();
				break;
			}
			return;
		case 0x0f:
			i1 = 0;
			// Length 0 means no text, and null is passed to showSpeech.
			if((i1 = readShort()) != 0) {
				hu = ((i1&0xf000) == 0xf000)?IsoMap.text(i1&0xfff):readString(i1);
			}
		
			i1 = readByte();
			i2 = readByte();
			i3 = readShort();
			i4 = readShort();
			
			// Field 1 of the actor row holds the name index stored by parseActorBlock.
			host.showSpeech(hu,names[actorRows[i2][1]],(byte)i1,i3,i4,actorRows[i2]);
			
			return;
		case 0x10:
			i1 = readByte();
			i2 = readByte();
			i3 = readByte();
			i4 = readByte();
			i5 = readByte();
			host.setTint(i1,i2,i3,i4,i5);
			return;
		case 0x11:
			i1 = readByte();
			i2 = readShort();
			i3 = readShort();

			if(IsoMap.actors[i1] != null) UnitLogic.setTarget(IsoMap.actors[i1],i2,i3);
			return;
		case 0x12:
			i1 = readByte();
			i2 = readByte();
			i3 = readByte();
			i4 = readByte();
			host.fadeScreen(i1,i2,i3,i4);
			return;
		case 0x13:
			host.setInputEnabled(readByte() == 1);
			return;
		case 0x14:
			IsoMap.removeActor(readByte());
			return;
		case 0x15:
			// A count byte is followed by that many actor indices; the wait is checked from the
			// next call's gate.
			waitingIds = new int[readByte()];

			for(int i = 0;i < waitingIds.length;i++) waitingIds[i] = readByte();

			return;
		case 0x16:
			i1 = readByte();
			i2 = readByte();
			i3 = readByte();
			host.setLightLevel(i1,i2,(i3 == 1));
			return;
		case 0x17:
			int label = readByte();
			// The caller's position is already past the label byte, so returning with opcode 0x02
			// resumes after this call.
			pushCallFrame(label);
			return;
		case 0x18:
			i1 = readByte();
			i2 = readByte();
			UnitLogic.setState(IsoMap.actors[i1],(byte)i2);
			return;
		case 0x19:
			i1 = readShort();
			i2 = readShort();
			host.moveCamera(i1,i2);
			return;
		case 0x1a:
			i1 = readByte();
			host.selectActor(i1);
			return;
		case 0x1b:
			i1 = readByte();
			i2 = readByte();
			host.setTint(i1,i2,255,255,255);
			return;
		case 0x1c:
			switch(readByte()) {
			case 0:
				slotValues[3] = -1;
				break;
			case 1:
				slotValues[4] = -1;
				break;
			case 2:
				slotValues[5] = -1;
				break;
			case 3:
				slotValues[6] = -1;
				break;
			case 4:
				slotValues[7] = -1;
				break;
			}
			return;
		case 0x1d:
			host.loadLevel(readString(readByte()));
			return;
		case 0x20:
			// Java evaluates arguments left to right, so the actor index is read before the two
			// label bytes.
			UnitLogic.setDeathLabel(IsoMap.actors[readByte()],readByte(),readByte());
			return;
		case 0x21:
			UnitLogic.clearDeathLabel(IsoMap.actors[readByte()],readByte());
			return;
		case 0x22:
			i1 = readByte();
			i2 = readByte();
			i3 = 0;
			// The width of the value depends on the stat id: one byte for the listed ids, two for
			// 0x07, 0x0e and 0x0f, and none for any other id, which sends 0.
			switch(i2) {
			case 0x02:
			case 0x03:
			case 0x04:
			case 0x05:
			case 0x06:
			case 0x08:
			case 0x09:
			case 0x0a:
			case 0x0b:
			case 0x0c:
			case 0x0d:
			case 0x12:
			case 0x13:
			case 0x14:
			{
				i3 = (int)readByte();
				break;
			}
			case 0x07:
			case 0x0e:
			case 0x0f:
			{
				i3 = readShort();
				break;
			}
			}
			// Operands are read before the null check, so a missing actor still leaves the
			// position aligned.
			if(IsoMap.actors[i1] != null) UnitLogic.setStat(IsoMap.actors[i1],i2,i3,this);
			return;
		case 0x23:
			readByte();
			return;
		case 0x24:
			i1 = readByte();
			i2 = readShort();
			i3 = readShort();

			if(IsoMap.actors[i1] != null) UnitLogic.setPosition(IsoMap.actors[i1],i2,i3);
			return;
		case 0x25:
			i1 = readByte();
			i2 = readByte();
			i3 = readByte();
			
			if(IsoMap.actors[i1] != null) {
				// Types 0, 1 and 2 select itemRows, spellRows and tileRows, matching getTypedRow
				// and findKindByName.
				switch(i2) {
				case 0:
					UnitLogic.applyItemEffect(IsoMap.actors[i1],i2,itemRows[i3]);
					break;
				case 1:
					UnitLogic.applyItemEffect(IsoMap.actors[i1],i2,spellRows[i3]);
					break;
				case 2:
					UnitLogic.applyItemEffect(IsoMap.actors[i1],i2,tileRows[i3]);
					break;

				}
			}
			return;
		case 0x26:
			i1 = readByte();
			i2 = readByte();
			i3 = readByte();
			if(IsoMap.actors[i1] != null) {
				switch(i2) {
				case 0:
					UnitLogic.removeInventoryItem(IsoMap.actors[i1],i2,itemRows[i3]);
					break;
				case 1:
					UnitLogic.removeInventoryItem(IsoMap.actors[i1],i2,spellRows[i3]);
					break;
				case 2:
					UnitLogic.removeInventoryItem(IsoMap.actors[i1],i2,tileRows[i3]);
					break;
				}
			}
			return;
		case 0x27:
			i1 = readShort();
			hu = ((i1&0xf000) == 0xf000)?IsoMap.text(i1&0xfff):readString(i1);
			// The text comes first, then three bytes read left to right.
			IsoMap.playEffect(hu,readByte(),readByte(),readByte());
			return;
		case 0x28:
			IsoMap.playEffect(null,0,0,0);
			return;
		case 0x29:
			i1 = readByte();
			i2 = readShort();
			if(IsoMap.actors[i1] != null) UnitLogic.setTarget(IsoMap.actors[i1],i2,IsoMap.actors[i1].position[1]);
			return;
		case 0x2a:
			i1 = readByte();
			i2 = readShort();
			if(IsoMap.actors[i1] != null) UnitLogic.setTarget(IsoMap.actors[i1],IsoMap.actors[i1].position[0],i2);
			return;
		case 0x2b:
			host.setHudLabel(readString(readByte()));
			return;
		case 0x2c:
			host.startMenuLevel();
			return;
		case 0x2d:
			host.clearMenu();
			return;
		case 0x2e:
			i1 = readByte();
			i2 = readByte();
			if(IsoMap.actors[i1] != null) UnitLogic.setStatusIcon(IsoMap.actors[i1],(byte)i2);
			return;
		case 0x2f:
			// The row comes from getTableRow(9, row), and the two bytes after it are read once the
			// row index has been read.
			host.showMenu(getTableRow(9,readByte()),valueList,readByte(),readByte());
			return;
		case 0x30:
			host.closeMenus();
			return;
		case 0x31:
			i1 = readByte();
			i2 = readByte();
			host.setLayerVisible(i1,true,i2,readByte());
			return;
		case 0x32:
			i1 = readByte();
			i2 = readByte();
			i3 = readByte();
			i4 = readByte();
			i5 = readByte();
			i6 = readByte();
			i7 = readByte();

			// Bounds are inclusive, so corners (2,3) and (4,3) tint three cells.
			for(o5 = i1;o5 <= i3;o5++){
				for(o6 = i2;o6 <= i4;o6++) host.setTint(o5,o6,i5,i6,i7);
			}
			return;
		case 0x33:
			i1 = readByte();
			i2 = readByte();
			i3 = readByte();
			i4 = readByte();

			for(o5 = i1;o5 <= i3;o5++){
				for(o6 = i2;o6 <= i4;o6++) host.setTint(o5,o6,255,255,255);
			}
			return;
		case 0x34:
			targetIndex = (byte)readByte();
			targetMode = (byte)readByte();
			// The array initializer reads x before y.
			pendingCoords = new int[] {readShort(),readShort()};
			phase = 0;
			return;
		case 0x35:
			// The icon stays until the next call clears it near the top of runCommand.
			pendingEntity = (byte)readByte();
			i1 = readByte();
			i2 = readShort();
			host.selectActor((int)pendingEntity);
			UnitLogic.setStatusIcon(IsoMap.actors[(int)pendingEntity],(byte)i1);

			host.setWrappedChat(((i2&0xf000) == 0xf000)?IsoMap.text(i2&0xfff):readString(i2));
			host.showChat();
			return;
		case 0x36:
			return;
		case 0x37:
			return;
		case 0x38:
			System.err.println("load lang command");
			hu = readString(readByte());
			int langFileX;
			// A file id of 0 is replaced by 0xffff.
			if((langFileX = readByte()) == 0) langFileX = 0xffff;
			
			IsoMap.loadTextTable(hu,langFileX);
			return;
		case 0x39:
			return;
		case 0x3a:
			i1 = readByte();
			i2 = readByte();
			// Field 2 takes the new value, and fields 3 to 9 grow by that value times the
			// ENCODING_TABLE row chosen by field 17, which must be 0 to 2. Example: field 17 = 1
			// and value 4 add 8, 8, 8, 4, 0, 4, 4.
			actorRows[i1][2] = i2;
			for(int o = 3;o <= 9;o++){
				actorRows[i1][o] += (i2 * ENCODING_TABLE[actorRows[i1][17]][o-3]);
			}

			// break ends the method just as the returns do, since nothing follows the switch.
			break;
		case 0x3b:
			i1 = readByte();
			i2 = readByte();
			if(IsoMap.actors[i1] != null) UnitLogic.setDropsItem(IsoMap.actors[i1],(i2==1));
			return;
		case 0x3c: /*Stop execution!!*/
			stopped = true;
			return;
		case 0x3d:
			IsoMap.setState((byte)9);
			return;
		case 0x3e:
			return;
		case 0x3f:
			return;
		case 0x40:
			i1 = readInt24();
			IsoMap.pendingValue = i1;
			return;
		case 0x41: 
			i1 = readByte();
			i2 = readByte();
			if(IsoMap.actors[i1] != null) UnitLogic.levelUpTo(IsoMap.actors[i1],i2);
			return;
		case 0x42:
			i1 = readShort();

			if((i1&0xf000) == 0xf000) IsoMap.showDialog(IsoMap.text(i1&0xfff));
			else IsoMap.showDialog(readString(i1));
			return;
		case 0x43: /*Reset actor row to its backed-up state*/
			i1 = readByte();
			// Restores the snapshot taken on the first runScript.
			System.arraycopy(actorRowsBackup[i1], 0, actorRows[i1], 0, actorRows[i1].length);
			return;
		case 0x44:
			i1 = readByte();
			i2 = readShort();
			i3 = readShort();
			// Kinds 0, 1 and 2 map to 8, 9 and 10; other values pass unchanged.
			if(i1 == 0) i1 = 8;
			else if(i1 == 2) i1 = 10;
			else if(i1 == 1) i1 = 9;
			EffectPool.spawnPoint(i1,i2,i3);
			return;
		case 0x45:
			i1 = readByte();
			i2 = readShort();
			i3 = readShort();
			o5 = readByte();
			if(i1 == 0) i1 = 8;
			else if(i1 == 2) i1 = 10;
			else if(i1 == 1) i1 = 9;
			
			// The last byte is multiplied by 1000 before being passed on.
			EffectPool.spawnPointWithFlag(i1,i2,i3,o5*1000);
			return;
		case 0x46:
			EffectPool.releaseByKey(readShort(),readShort());
			return;
		case 0x47:
			IsoMap.setCamera(readShort(),readShort());
			return;	
		case 0x48:
			FrameLoader.clearPrefix(readString(readShort()));
			return;
		case 0x49:
			IsoMap.setState((byte)15);
			IsoMap.hudVisible = false;
			return;
		case 0x4a:
			IsoMap.hudVisible = true;
			return;
		case 0x4b:
			i1 = readByte();
			if(IsoMap.actors[i1] != null) {
				// Toggles between 0 and 1; any value other than 1 becomes 1.
				IsoMap.actors[i1].invulnerable = (byte)((IsoMap.actors[i1].invulnerable == 1)? 0 : 1);
			}
			return;
		case 0x4c:
			IsoMap.soundOn = (readByte()==1);
			return;
		case 0x4d:
			IsoMap.setState((byte)4);
			IsoMap.musicOn = false;
			return;
		case 0x4e:
			i1 = readByte();
			if(IsoMap.actors[i1] != null) IsoMap.actors[i1].pathMode = (byte)readByte();
			return;
		default:;
		}
	}

	/**
	 * Starts a label on the static instance. Pushes are ignored once eight frames are active, so
	 * deeper calls and slot triggers are dropped; a label without an offset entry starts at code
	 * offset 0.
	 */
	public final static void pushCallFrame(int a0) {
		if(instance.stackDepth >= instance.stackValues.length - 2 || instance.stackDepth >= instance.readPositions.length - 2) return;
		instance.stackValues[instance.stackDepth] = a0;
		instance.readPositions[instance.stackDepth++] = instance.labelOffsets[a0];
	}

	/**
	 * Returns to the caller frame; when the stack empties, tick stops running commands.
	 */
	private final void popCallFrame() {
		stackDepth--;
	}

	/**
	 * Called from the game loop to run the next script command.
	 * */

	public final void tick(long delta){
		// Nothing runs until runScript or setPendingSlot pushes a frame.
		if(stackDepth <= 0) return;
		runCommand(delta);
	}

	/**
	 * Returns a specific row according to the corresponding table.
	 * Out of range rows fall through to the following tables.
	 * */

	public final int[] getTableRow(int table,int row){
		if(row < 0) return null;
		// Example: table 0, row 30 misses actorRows (25 rows) and returns spellRows[30]; table 9,
		// row 12 lands in groupRows[12].
		switch(table){
		case 0: if(row < actorRows.length) return actorRows[row];
		case 1: if(row < spellRows.length) return spellRows[row];
		case 2: if(row < tileRows.length) return tileRows[row];
		case 4: if(row < itemRows.length) return itemRows[row];
			// Rows of tables 0, 1, 2 and 4 that miss every table up to itemRows stop here and
			// return pairTable.
			break;
		case 9: if(row < textRows.length) return textRows[row];
		case 6: if(row < groupRows.length) return groupRows[row];
		case 5: if(row < monsterRows.length) return monsterRows[row];
		case 8: if(row < areaRows.length) return areaRows[row];
		case 10: if(row < randomRows.length) return randomRows[row];
		// Unlisted tables, and rows that miss every table from 9 onward, return null.
		default: return null;
		// Table 7 returns the whole pairTable whatever the row.
		case 7: break;
		}
		return pairTable;
	}

	/**
	 * Uses the same table numbers as opcodes 0x25 and 0x26 and findKindByName; any other table
	 * returns null, and row must be in range.
	 */
	public final int[] getTypedRow(int table,int row) {
		switch(table) {
		case 0: return itemRows[row];
		case 1: return spellRows[row];
		case 2: return tileRows[row];
		}
		return null;
	}

	/**
	 * Resumes a stopped script, or runs the label queued for the given slot.
	 * */

	public final void setPendingSlot(int slot) {
		// A stopped script resumes at its current position whatever the slot, and no queued label
		// runs.
		if(stopped) {
			stopped = false;
			IsoMap.resumeCode = -286331154;
			return;
		}
		// Each queued label runs once and is then cleared; slots outside 3 to 7 do nothing.
		if(slot == 3 && slotValues[3] >= 0) {
			pushCallFrame(slotValues[3]);
			slotValues[3] = -1;
			return;
		}
		if(slot == 4 && slotValues[4] >= 0) {
			pushCallFrame(slotValues[4]);
			slotValues[4] = -1;
			return;
		}
		if(slot == 5 && slotValues[5] >= 0) {
			pushCallFrame(slotValues[5]);
			slotValues[5] = -1;
			return;
		}
		if(slot == 6 && slotValues[6] >= 0) {
			pushCallFrame(slotValues[6]);
			slotValues[6] = -1;
			return;
		}
		if(slot == 7 && slotValues[7] >= 0) {
			pushCallFrame(slotValues[7]);
			slotValues[7] = -1;
		}
	}

	/**
	 * Resolve a string value according to the internal storage
	 * */

	public final String resolveName(int index) {
		// Example: 0xF012 resolves to text 18, and 5 resolves to names[5].
		return ((index&0xf000) == 0xf000)? IsoMap.text(index&0xfff) : names[index];
	}

	/**
	 * Returns the index of the specified string
	 * */

	public final int indexOfName(String name) {
		// Local names take precedence over the text table. A text match is tagged with 0xF000 so
		// resolveName can reverse it, so text index 18 becomes 0xF012; no match gives -1.
		int localIndex=0;
		for(int i = 0;i < nameCount;i++) {
			if(names[i].equals(name)) return i;
		}

		if((localIndex = IsoMap.findTextIndex(name)) == -1) return localIndex;
		return 0xf000|localIndex;
	}
	
	/**
	 * Gets the row from any kind given the object name
	 * */
	 public final int[] findRowByName(String name) {
		// Searches itemRows, tileRows, spellRows, monsterRows and then areaRows by field 1, and
		// returns the first match.
		int index = indexOfName(name);
		if(index != -1) {
			for(int i = 0;i < itemRows.length;i++) {
				if(itemRows[i] != null && itemRows[i][1] == index) return itemRows[i];
			}
			for(int i = 0;i < tileRows.length;i++) {
				if(tileRows[i] != null && tileRows[i][1] == index) return tileRows[i];
			}
			for(int i = 0;i < spellRows.length;i++) {
				if(spellRows[i] != null && spellRows[i][1] == index) return spellRows[i];
			}
			for(int i = 0;i < monsterRows.length;i++) {
				if(monsterRows[i] != null && monsterRows[i][1] == index) return monsterRows[i];
			}
			for(int i = 0;i < areaRows.length;i++) {
				if(areaRows[i] != null && areaRows[i][1] == index) return areaRows[i];
			}
		}
		return null;
	}

	 public final int findKindByName(String name) {
		 // Returns 0, 2 or 1 for item, tile or spell rows, the table numbers getTypedRow takes;
		 // monster and area rows are not searched.
		 int index = indexOfName(name);
			if(index != -1) {
				for(int i = 0;i < itemRows.length;i++) {
					if(itemRows[i] != null&& itemRows[i][1] == index) return 0;
				}
				for(int i = 0;i < tileRows.length;i++) {
					if(tileRows[i] != null && tileRows[i][1] == index) return 2;
				}
				for(int i = 0;i < spellRows.length;i++) {
					if(spellRows[i] != null && spellRows[i][1] == index) return 1;
				}
			}
			return -1;
	 }
	
	 public final int pickRandomOutcome() {
		 int rn = IsoMap.random.nextInt();
		 // Scans from row 1 until a row has 0 in field 1. A row wins when the random value divides
		 // evenly by field 2 and field 3 still has uses left, and that use is spent. Example:
		 // value 12 and row {0,5,4,2} give 5 and leave field 3 at 1. No winner returns 0.
		 for(int i = 1;randomRows[i][1] != 0;i++) {
			 if(rn%randomRows[i][2] == 0 && randomRows[i][3] > 0) {
				 randomRows[i][3]--;
				 return randomRows[i][1];
			 }
		 }
		 return 0;
	 }
	 
	 public final boolean containsInRow(int row,int value) {
		 // Checks all 15 entries, including those after the -1 terminator.
		 for(int i = 0;i < routeRows[row].length;i++) {
			 if(routeRows[row][i] == value) return true;
		 }
		 return false;
	 }
	 
	 public final static String getStringForCode(int index) {
		 // Codes 0 to 14 map in order to text entries 523 to 537; other codes return null.
		 switch(index) {
		 case 0: return IsoMap.text(523);
		 case 1: return IsoMap.text(524); 
		 case 2: return IsoMap.text(525);
		 case 3: return IsoMap.text(526);
		 case 4: return IsoMap.text(527);
		 case 5: return IsoMap.text(528);
		 case 6: return IsoMap.text(529);
		 case 7: return IsoMap.text(530);
		 case 8: return IsoMap.text(531);
		 case 9: return IsoMap.text(532);
		 case 10: return IsoMap.text(533);
		 case 11: return IsoMap.text(534);
		 case 12: return IsoMap.text(535);
		 case 13: return IsoMap.text(536);
		 case 14: return IsoMap.text(537);
		 }
		 return null;
	 }

}
