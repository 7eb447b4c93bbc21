/*
 * Runs a fixed pool of animated effects, each a slot of nine shorts in one static array, and draws
 * them over the isometric map. Spawn methods claim a free slot and fill in header, position,
 * origin, timers and a repeat period. update, given the elapsed time, steps each live slot's
 * animation, moves projectiles, lets them strike their owner's nearest enemy and frees finished
 * slots. draw maps visible slots to the screen and renders their current frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EffectPool {
	/**
	 * Slot layout: +0 header (-1 means free; low byte is the effect id, and actor effects keep
	 * owner index plus one in bits 8 to 11), +1/+2 current position, +3 step timer, +4 frame index
	 * (0xFF00 set means hidden and paused), +5/+6 origin, +7 repeat period, +8 repeat timer; 99
	 * shorts give 11 slots starting at 0, 9, ..., 90.
	 */
	private static short[] pool;
	private static final int REPEAT = 7;
	/**
	 * One node list shared by every slot, so each use first links that slot's frame index into it.
	 */
	private static Node frames;
	
	static {
		frames = null;
		pool = new short[99];
		frames = FrameLoader.loadFrames("/oh_magic.cml");
		for(int i = 0; i < pool.length; i++) {
			pool[i] = -1;
		}
	}

	private static final int findFreeSlot() {
		// The bound pool.length - 9 limits the search to slot starts 0 through 81; the first free
		// one is returned.
		for(int i = 0; i < pool.length - (REPEAT + 2); i+=REPEAT + 2) {
			if(pool[i + 0] == -1) {
				return i;
			}
		}
		return -1;
	}

	public static final void releaseAll() {
		for(int i = 0; i < pool.length; i+=REPEAT + 2) {
			releaseSlot(i);
		}
	}

	public static final void releaseSlot(final int slot) {
		if(slot < 0 || slot >= pool.length) {
			return;
		}
		pool[slot + 0] = -1;
		pool[slot + 1] = -1;
		pool[slot + 2] = -1;
		pool[slot + 3] = -1;
		pool[slot + 4] = -1;
		pool[slot + 5] = -1;
		pool[slot + 6] = -1;
		pool[slot + 7] = -1;
		pool[slot + 8] = -1;
	}

	public static final void releaseByKey(final int x, final int y) {
		for(int i = 0; i < pool.length; i+=REPEAT + 2) {
			if(pool[i + 0] != -1 && pool[i + 1] == x && pool[i + 2] == y) {
				releaseSlot(i);
				break;
			}
		}
	}

	public static final int spawnActor(final int effectId, final ActorData actor) {
		return spawnActorAt(effectId, 0, actor);
	}

	public static final int spawnActorWithFlag(final int effectId, final ActorData actor, final int flag) {
		return spawnActorAtWithFlag(effectId, 0, actor, flag);
	}

	public static final int spawnActorAt(int effectId, final int direction, final ActorData actor) {
		return spawnActorAtWithFlag(effectId, direction, actor, 0);
	}

	public static final int spawnActorAtWithFlag(int effectId, final int direction, final ActorData actor, final int flag) {
		final int slot = findFreeSlot();
		if(slot == -1) {
			return slot;
		}
		// Ids 0 and 11 are direction bases: directions 2, 1, 3, 4 give id, then +2/+1, +4/+2,
		// +6/+3; e.g. 0 with direction 3 becomes 4, which update moves +60 on x each step, and
		// other directions keep the id.
		if(effectId == 0) {
			if(direction == 0x02) {
				effectId = 0;
			} else if(direction == 0x01) {
				effectId = 2;
			} else if(direction == 0x03) {
				effectId = 4;
			} else if(direction == 0x04) {
				effectId = 6;
			}
		} else if(effectId == 11) {
			if(direction == 0x02) {
				effectId = 11;
			} else if(direction == 0x01) {
				effectId = 12;
			} else if(direction == 0x03) {
				effectId = 13;
			} else if(direction == 0x04) {
				effectId = 14;
			}
		}
		// The short cast keeps 0xF000, size in bits 8 to 11 and the id; sign extension restores
		// 0xFFFFF000, which update tests to spot an actor-bound effect.
		pool[slot + 0] = (short) (0xFFFFF000 | (actor.size << 8) | effectId);
		pool[slot + 1] = (short) actor.position[0];
		pool[slot + 2] = (short) actor.position[1];
		pool[slot + 5] = (short) actor.position[0];
		pool[slot + 6] = (short) actor.position[1];
		pool[slot + 3] = 0x0000;
		pool[slot + 4] = 0x0000;
		pool[slot + 7] = (short) flag;
		pool[slot + 8] = 0x0000;
		return slot;
	}

	public static final int spawnPoint(final int effectId, final int x, final int y) {
		return spawnPointWithFlag(effectId, x, y, 0);
	}

	public static final int spawnPointWithFlag(final int effectId, final int x, final int y, final int flag) {
		final int slot = findFreeSlot();
		if(slot == -1) {
			return -1;
		}
		pool[slot + 0] = (short) effectId;
		pool[slot + 1] = (short) x;
		pool[slot + 2] = (short) y;
		pool[slot + 5] = (short) x;
		pool[slot + 6] = (short) y;
		pool[slot + 3] = 0x0000;
		pool[slot + 4] = 0x0000;
		pool[slot + 7] = (short) flag;
		pool[slot + 8] = 0x0000;
		return slot;
	}

	/**
	 * Takes the owner from the header's actor index, releasing the slot and returning false if the
	 * index or actor is missing, then scans actors 0 to 24 for the nearest live non-owner on
	 * another team under 200 away and makes the owner attack it. Example: enemies at 150 and 90
	 * select the one at 90.
	 */
	private static final boolean seekTarget(final int entry) {
		int offset = 0, minimum = 0xFFFFFF, bestIndex = -1, indx = 0, distance = 0;
		final int[] position = new int[] { pool[(entry + 1)], pool[(entry + 2)] };
		indx = (pool[(entry + 0)] & 0x00000FFF) >> 8;
		ActorData actor = null;
		if(indx > 0 && indx < IsoMap.actors.length) {
			if((actor = IsoMap.actors[(indx - 1)]) == null) {
				releaseSlot(entry);
				return false;
			}
		} else {
			releaseSlot(entry);
			return false;
		}
		for(offset = 0; offset < 25; offset++) {
			if(IsoMap.actors[offset] != null && IsoMap.actors[offset].dead != 0x01 && actor != IsoMap.actors[offset] && actor.team != IsoMap.actors[offset].team && (distance = UnitLogic.approxDistance(position, IsoMap.actors[offset].position)) < 200 && distance < minimum ) {
				bestIndex = offset;
				minimum = distance;
			}
		}
		if(bestIndex != -1) {
			UnitLogic.attackTarget(actor, IsoMap.actors[bestIndex], false);
			return true;
		}
		return false;
	}

	public static final void update(final long gameTime) {
		final int[] A = new int[] { 0, 0 };
		final int[] B = new int[] { 0, 0 };
		int i = 0, indx = 0, actorIndex = 0;
		for(i = 0; i < pool.length; i += REPEAT + 2) {
			if(pool[(i + 0)] != -1) {
				pool[(i + 3)] = (short) (((int) pool[(i + 3)]) + gameTime);
				pool[(i + 8)] = (short) (((int) pool[(i + 8)]) + gameTime);
				// A positive period restarts the animation: once the repeat timer reaches it, the
				// frame index returns to 0, which also clears the hidden mark, so period 500
				// replays it every 500 time units.
				if(pool[(i + 7)] > 0 && pool[(i + 8)] >= pool[(i + 7)]) {
					pool[(i + 4)] = 0;
					pool[(i + 8)] = 0;
				}
				// Hidden slots stop stepping; others advance one frame once more than 100 time
				// units have built up.
				if((pool[(i + 4)] & 0x0000FF00) != 0x0000FF00 && pool[(i + 3)] > 100) {
					pool[(i + 3)] = 0;
					pool[(i + 4)]++;
					indx = pool[(i + 0)] & 0x000000FF;
					// Projectile ids: 0, 2, 4, 6 move 60 per step and 11 to 14 move 150, in -y,
					// +y, +x, -x order.
					if((indx >= 0 && indx <= 6) || (indx >= 11 && indx <= 14)) {
						if(indx == 0) {
							pool[(i + 2)] = ((short) (pool[(i + 2)] - 60));
						} else if(indx == 2) {
							pool[(i + 2)] = ((short) (pool[(i + 2)] + 60));
						} else if(indx == 4) {
							pool[(i + 1)] = ((short) (pool[(i + 1)] + 60));
						} else if(indx == 6) {
							pool[(i + 1)] = ((short) (pool[(i + 1)] - 60));
						}
						if(indx == 11) {
							pool[(i + 2)] = ((short) (pool[(i + 2)] - 150));
						} else if(indx == 12) {
							pool[(i + 2)] = ((short) (pool[(i + 2)] + 150));
						} else if(indx == 13) {
							pool[(i + 1)] = ((short) (pool[(i + 1)] + 150));
						} else if(indx == 14) {
							pool[(i + 1)] = ((short) (pool[(i + 1)] - 150));
						}
						// Past the last frame, odd ids end and the rest loop from frame 0.
						if(FrameLoader.linkFrames(EffectPool.frames, indx, pool[(i + 4)]) ) {
							if(indx == 1 || indx == 3 || indx == 5 || indx == 7) {
								releaseSlot(i);
								continue;
							} else {
								pool[(i + 4)] = 0x0000;
								FrameLoader.linkFrames(EffectPool.frames, indx, pool[(i + 4)]);
							}
						}
						A[0] = pool[(i + 1)];
						A[1] = pool[(i + 2)];
						B[0] = pool[(i + 5)];
						B[1] = pool[(i + 6)];
						// Beyond 750 from the origin or after a strike, ids 11 to 14 end at once
						// while 0, 2, 4 and 6 become the next odd id, which no longer moves;
						// seekTarget runs only within that range.
						if(UnitLogic.approxDistance(A, B) > 750 || EffectPool.seekTarget(i) ) {
							if(indx == 11 || indx == 12 || indx == 13 || indx == 14) {
								releaseSlot(i);
							} else if(indx == 0 || indx == 2 || indx == 4 || indx == 6) {
								pool[(i + 0)]++;
							}
						}
					} else {
						// Other ids follow their owner each step and end if it is gone; at their
						// last frame they end without a period, or stay hidden until the period
						// restarts them.
						if((pool[(i + 0)] & 0xFFFFF000) == 0xFFFFF000) {
							actorIndex = ((pool[(i + 0)] & 0x00000FFF) >> 8) - 1;
							if(actorIndex < 0 || actorIndex > IsoMap.actors.length || IsoMap.actors[actorIndex] == null) {
								releaseSlot(i);
								continue;
							}
							pool[(i + 1)] = ((short) IsoMap.actors[actorIndex].position[0]);
							pool[(i + 2)] = ((short) IsoMap.actors[actorIndex].position[1]);
						}
						if(FrameLoader.linkFrames(EffectPool.frames, indx, pool[(i + 4)]) ) {
							if(pool[(i + 7)] <= 0) {
								releaseSlot(i);
							} else {
								pool[(i + 4)] |= 0x0000FF00;
							}
						}
					}
				}
			}
		}
	}

	public static final void draw(final Graphics g, final int[] origin) {
		final int[] position = new int[] { 0, 0 };
		final int[] dst = new int[] { 0, 0 };
		for(int i = 0; i < pool.length; i += REPEAT + 2) {
			if(pool[(i + 0)] != -1 && (pool[(i + 4)] & 0x0000FF00) != 0x0000FF00) {
				position[0] = (int) pool[(i + 1)];
				position[1] = (int) pool[(i + 2)];
				IsoMap.toIso(position, dst);
				if(dst[0] + origin[0] >= 0 && dst[0] + origin[0] <= IsoMap.screenWidth && dst[1] + origin[1] >= 0 && dst[1] + origin[1] <= IsoMap.screenHeight) {
					// Relinks this slot's frame right before drawing, since other slots with the
					// same id may have moved the shared list.
					FrameLoader.linkFrames(EffectPool.frames, pool[(i + 0)] & 0x000000FF, pool[(i + 4)] );
					FrameLoader.drawFrame(g, EffectPool.frames, pool[(i + 0)] & 0x000000FF, dst[0] + origin[0], dst[1] + origin[1]);
				}
			}
		}
	}
}
