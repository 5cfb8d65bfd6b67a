import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {

	protected static final Object[] sessionData = new Object[0x26];
	private static final int[] stringOffsets = new int[0x135];
	private static byte[] buffer;
	private static boolean ready;
	private static long frameStartTime;
	private static final GameClock clock;
	private static int errorCode;
	private static Animation activeScreen;
	private static String backgroundModelUrl;
	private static Transform transform;
	private static Graphics3D graphics3D;
	private static boolean busy;
	static int elapsedTime;
	static boolean debugFlagH;
	static boolean bonusActive;
	private static boolean compact;
	static int entityCount;
	static int[] codeTable;
	private static boolean finishedLap;
	static int difficulty;
	static FighterAi player;
	private static FighterAi opponent;
	static int steerBudgetA;
	private static int steerBudgetB;
	private static int steerBudgetC;
	private static boolean flagL;
	private static boolean flagM;
	private static boolean flagN;
	private static int phaseTimer;
	private static int[] cacheA;
	static int activeItem;
	private static int lastMoveTick;
	private static int[] cacheC;
	private static int[] cacheD;
	static int[] fTable;
	private static int[] gTable;
	private static int[] cacheE;
	static int openCount;
	static int selectedCell;
	private static int targetCol;
	private static int targetRow;
	private static int lastStart;
	private static int lastGoal;
	static int overlayActive;
	private static int lastStageTick;
	private static int menuState;
	private static int overlayProgress;
	private static int overlayOffset;
	private static int stageLimit;
	private static int stageSpeed;
	private static int messageId2;
	private static int timeoutTick;
	private static boolean flagV;
	private static boolean flagW2;
	private static boolean soundPaused;
	private static byte[] eventType;
	private static String[] eventText;
	private static int freeSlot;
	private static int nextSerial;

	static void setScreen(int screen) {
		if (activeItem != screen) {
			if (screen == 4) {
				int dx = -1024 * 40;
				int dy = -1024 * 40;

				if (randomBelow(100) < 50) {
					dx = -dx;
				}
				if (randomBelow(100) < 50) {
					dy = -dy;
				}
				// At +/-40960 with inner=true, each axis clamps to column or row 3 or 9. This
				// picks one of the inner block's corner cells at random: 42, 48, 120 or 126.
				selectCellAt(dx, dy, true);
			}
		}
		activeItem = screen;
		lastMoveTick = elapsedTime;
	}

	// A* search over the 13x13 grid from the opponent's cell to the selected
	// cell; the resulting path is left in fTable, goal first.
	static void computePath() {
		int start = opponent.sector;
		int goal = selectedCell;
		// A cached path is reused whenever start and goal are unchanged, even if player.sector has
		// moved since.
		if (goal != lastGoal || start != lastStart) {
			buildTerrain();
			int index = 169;
			while (--index >= 0) {
				cacheD[index] = 0;
				cacheE[index] = 0;
			}
			lastStart = start;
			lastGoal = goal;
			targetCol = goal % 13;
			targetRow = goal / 13;
			openCount = 1;
			fTable[0] = start;
			gTable[start] = -1;
			expandNode(start);
			// The start must be in the open list, which is why fTable[0] is seeded, before it can
			// be closed. Once closed it is never re-added, so gTable[start] stays -1 and the walk
			// back from the goal ends.
			closeNode(start);
			int nextNode = popBestNode();
			do {
				expandNode(nextNode);
				nextNode = popBestNode();
			} while (cacheD[goal] != 2);
			int node = lastGoal;
			openCount = 0;
			int parent;
			// This reuses fTable as the output list, and openCount becomes the path length.
			for (; node != -1; node = parent) {
				parent = gTable[node];
				fTable[openCount++] = node;
			}
		}
	}

	static void setSelectedCell(int cell) {
		selectedCell = cell;
	}

	static void setTargetPoint(int x, int y) {
		boolean inner = abs(x) < 1024 * 40 && abs(y) < 1024 * 40;
		selectCellAt(x, y, inner);
	}

	static void selectCellAt(int x, int y, boolean inner) {
		selectedCell = pointToCell(x, y, inner);
	}

	// Terrain kinds: 0 outside the central 7x7 block, 1 its border, 2 its core.
	private static void buildTerrain() {
		int index = 0;
		for (int row = 0; row < 13; ++row) {
			for (int col = 0; col < 13; ++col, ++index) {
				// Kind 1 is only the three outer cells of each 2x2 corner of the block, such as
				// (3,3), (3,4) and (4,3). Cell (4,4) is core, and rows or columns 5..7 stay core
				// right out to the block's edge.
				if (row >= 3 && col >= 3 && row <= 9 && col <= 9) {
					if (row > 4 && row < 8 || col > 4 && col < 8
							|| (row == 4 || row == 8) && (col == 4 || col == 8))
						cacheC[index] = 2;
					else
						cacheC[index] = 1;
				} else {
					cacheC[index] = 0;
				}
			}
		}
	}

	private static void expandNode(int node) {
		int nodeCol = node % 13;
		int nodeRow = node / 13;
		int diagonal = 0;
		for (int ny = nodeRow - 1; ny <= nodeRow + 1; ++ny) {
			for (int nx = nodeCol - 1; nx <= nodeCol + 1; ++nx) {
				// alternates over the 3x3 neighbourhood so the corners count as diagonal
				diagonal ^= 1;
				// The toggle has to run before the bounds and centre skips. If it ran after them,
				// cells beside the grid edge would flip the straight and diagonal pattern.
				if (ny < 0 || ny >= 13 || nx < 0 || nx >= 13 || nx == nodeCol
						&& ny == nodeRow)
					continue;
				int n = ny * 13 + nx;
				if (cacheD[n] == 2)
					continue;
				int cost = diagonal != 0 ? 14 : 10;
				// Between different kinds, diagonal steps are never allowed and 0<->1 is blocked.
				// 0<->2 and 1<->2 are allowed at six times the cost, so a straight step costs 60.
				if (cacheC[n] != cacheC[node]) {
					if (diagonal != 0 || (cacheC[n] == 0) ^ (cacheC[node] == 0)
							&& ((cacheC[n] | cacheC[node]) & 1) != 0)
						continue;
					cost *= 6;
				}
				// Passing through the player's cell costs ten times as much, 100 straight or 140
				// diagonal, unless that cell is the goal. Routes therefore go around the player.
				if (n == player.sector && n != selectedCell)
					cost *= 10;

				// The step cost is added twice on top of the parent's cacheE value. With a parent
				// at 50, a straight step gives 70 before the estimate is added.
				int total = cost + (cacheE[node] + cost);
				int dx = Math.abs(nx - targetCol);
				int dy = Math.abs(ny - targetRow);
				if (dy <= dx) {
					int tmp = dx;
					dx = dy;
					dy = tmp;
				}
				// The estimate uses dx <= dy after the swap. For dx=4 and dy=6 it is 2*14 + 6*10 =
				// 88.
				int g = total + ((dx >> 1) * 14 + dy * 10);
				if (cacheD[n] == 0) {
					cacheD[n] = 1;
					fTable[openCount++] = n;
					gTable[n] = node;
					cacheE[n] = g;
					continue;
				}
				if (cacheD[n] == 1 && cacheE[n] > g) {
					cacheE[n] = g;
					gTable[n] = node;
					continue;
				}
			}
		}
	}

	/**
	 * Ties keep the first entry found. An empty open list returns -1, and closing -1 changes
	 * nothing.
	 */
	private static int popBestNode() {
		int best = 0x7fffffff;
		int bestNode = -1;
		for (int k = 0; k < openCount; ++k) {
			if (cacheE[fTable[k]] >= best)
				continue;
			best = cacheE[fTable[k]];
			bestNode = fTable[k];
		}
		closeNode(bestNode);
		return bestNode;
	}

	private static void closeNode(int node) {
		for (int k = 0; k < openCount; ++k) {
			if (fTable[k] != node)
				continue;
			// The last entry is swapped into the hole, so open-list order is not kept.
			fTable[k] = fTable[--openCount];
			cacheD[node] = 2;
			break;
		}
	}

	// The inner flag maps onto the central 7x7 block of the 13x13 grid.
	static int pointToCell(int x, int y, boolean inner) {
		// On the outer grid the step is exactly 159744/13 = 12288, so x=0 gives (79872*13)/159744
		// = 6, the centre column. Integer division truncates toward zero, so points just below
		// -span still give 0 before clamping.
		int span = inner ? 34816 : 79872;
		int cells = inner ? 7 : 13;
		int gx = (x + span) * cells / (span << 1);
		int gy = (y + span) * cells / (span << 1);

		if (inner) {
			gx += 3;
			gy += 3;
		}
		int col;
		int row;
		if (inner) {
			col = clamp(gx, 3, 9);
			row = clamp(gy, 3, 9);
		} else {
			col = clamp(gx, 0, 12);
			row = clamp(gy, 0, 12);
			if (col >= 3 && col <= 9 && row >= 3 && row <= 9) {
				col = col < 0 ? 2 : 10;
				row = row < 0 ? 2 : 10;
			}
		}
		return row * 13 + col;
	}

	static long cellCenter(int cell) {
		boolean inner = isInnerCell(cell);
		int span = inner ? 34816 : 79872;
		int cells = inner ? 7 : 13;
		int col = cell % 13;
		int row = cell / 13;

		if (inner) {
			col -= 3;
			row -= 3;
		}
		// The inner step 69632/7 truncates to 9947, so inner centres sit slightly off true centre.
		// Inner column 6 gives 29839, which still maps back to column 9.
		int step = (span << 1) / cells;
		return packLong(-span + step * col + (step >> 1),
				-span + step * row + (step >> 1));
	}

	static boolean isInnerCell(int cell) {
		int col = cell % 13;
		int row = cell / 13;

		if (col >= 3 && row >= 3 && col <= 9 && row <= 9)
			return true;
		return false;
	}

	private static void startStage() {
		timeoutTick = Integer.MAX_VALUE;
		// Any other difficulty enters scene 0, which leaves overlayActive 0. updateStage and
		// updateActionFlags then do nothing.
		enterScene(difficulty == 9 ? 21
				: difficulty == 8 ? 13 : difficulty == 7 ? 1 : 0);
		overlayProgress = 0;
		flagW2 = true;
		soundPaused = true;
		if (difficulty == 7 || difficulty == 8) {
			opponent.health >>= 1;
			opponent.reserve >>= 1;
		}
		setupScene(1, 256);
	}

	private static void updateStage() {
		if (overlayActive == 0)
			return;
		steerBudgetA = -1;
		steerBudgetB = -1;
		steerBudgetC = -1;
		if (timeoutTick < elapsedTime) {
			// Except in scenes 1 and 9, an expired deadline first fades the overlay out in steps
			// of 128, 8 ticks from 1024, before advancing.
			if (overlayActive != 1 && overlayActive != 9 && overlayProgress > 0) {
				overlayProgress -= 128;
			} else {
				timeoutTick = Integer.MAX_VALUE;
				switch (overlayActive) {
				case 12:
				case 20:
				case 23:
					clearPendingMessage();
					break;
				default:
					enterScene(overlayActive + 1);
					break;
				}
			}
		} else if (!debugFlagH && flagV) {
			if (overlayProgress > 0) {
				overlayProgress -= 128;
			} else if (player.state == 0 || player.state == 1
					|| player.state == 2 || player.state == 3
					|| player.state == 23 || player.state == 24
					|| player.state == 8) {
				errorCode = 85;
				if (player.state == 1 || player.state == 2
						|| player.state == 3) {
					player.setState(0);
				}
			}
		} else if (overlayProgress < 1024) {
			overlayProgress += 128;
		}
		switch (overlayActive) {
		case 4:
			player.stunUntil = 0;
			if (player.state == 11) {
				setDeadline(72);
				player.morale = 1000;
			}
			break;
		case 7:
			if (player.power >= 1000 && player.state != 50) {
				setDeadline(72);
			}
			break;
		case 12:
		case 20:
		case 23:
			setDeadline(36);
			break;
		case 17:
			if (player.state == 41) {
				setDeadline(108);
				player.morale = 100;
				player.setStatusFlag(32, true);
			}
		// Scene 17 falls through, so it also sets lastRegenTick like scene 18.
		case 18:
			player.lastRegenTick = elapsedTime + 36;
			break;
		case 15:
			if (player.state == 0)
				setDeadline(36);
			break;
		case 21:
			if (player.state == 75 || player.state == 76 || player.state == 79
					|| player.state == 81) {
				showMenuMessage(-1);
				break;
			}
			if (player.state != 51) {
				if (timeoutTick == Integer.MAX_VALUE) {
					if (opponent.hasStatusFlag(64)) {
						showMenuMessage(295);
					} else {
						showMenuMessage(294);
					}
				}
				break;
			}
			showMenuMessage(-1);
			break;
		case 22:
			if (timeoutTick == Integer.MAX_VALUE) {
				if (player.hasStance(1) && !player.hasStatusFlag(4)) {
					showMenuMessage(298);
				} else if (!player.hasStatusFlag(4)) {
					showMenuMessage(300);
					messageId2 = 303;
				} else if (!player.hasStance(1)) {
					showMenuMessage(301);
				} else {
					showMenuMessage(302);
				}
			}
		}
	}

	static void updateActionFlags(FighterAi fighter) {
		if (overlayActive == 0)
			return;
		if (fighter.isPlayer) {
			if (overlayProgress == 0)
				fighter.actionFlags = 0;
			switch (overlayActive) {
			case 1:
			case 2:
			case 3:
				// While a deadline is pending, the player gets no actions in most scenes. Scenes
				// 15 and 21 keep their mask regardless.
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 512;
				break;

			case 5:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 983680;
				break;

			case 6:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 1;
				break;

			case 7:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				// Bit 128 is allowed only while the opponent lacks status 64 and is not stunned.
				fighter.actionFlags &= 985633
						| (!fighter.opponent.hasStatusFlag(64)
								&& fighter.opponent.stunUntil <= elapsedTime ? 128
								: 0);
				break;

			case 8:
				if (timeoutTick != Integer.MAX_VALUE
						|| fighter.opponent.hasStatusFlag(64)
						|| fighter.opponent.stunUntil > elapsedTime) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 8389120;
				break;

			case 9:
			case 10:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 2048;
				break;

			case 11:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 2064;
				break;

			case 13:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 2;
				break;

			case 14:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 16777248;
				break;

			case 15:
				fighter.actionFlags &= 32;
				break;

			case 16:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 42;
				break;

			case 17:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 8229;
				break;

			case 18:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 36;
				break;

			case 19:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 2144;
				break;

			case 21:
				fighter.actionFlags &= 7389824;
				break;

			case 22:
				if (timeoutTick != Integer.MAX_VALUE) {
					fighter.actionFlags = 0;
				}
				fighter.actionFlags &= 4385;
				break;

			default:
				fighter.actionFlags = 0;
				break;
			}
		} else {
			switch (overlayActive) {
			case 4:
				fighter.actionFlags &= 544;
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 16:
			case 22:
				fighter.actionFlags &= 32;
				break;

			default:
				fighter.actionFlags = 0;
				break;
			}
		}
		// A kind-1 action is dropped once no action flags remain.
		if (fighter.actionKind == 1 && fighter.actionFlags == 0) {
			fighter.actionKind = 0;
		}
	}

	static boolean handleInput(int input) {
		switch (overlayActive) {
		case 19:
			if (input == 512) {
				player.setState(12);
				opponent.setState(11);
				return true;
			}
			if (input == 64) {
				showMenuMessage(290);
			}
			break;
		case 11:
			if (input == 2048) {
				// The early false returns here and for 512 in scene 21 leave the steer budgets
				// untouched. All other unconsumed input zeroes them.
				return false;
			}
			if (input == 16) {
				showMenuMessage(261);
			}
			break;
		case 21:
			if (input == 512) {
				return false;
			}
			if ((input & 3194880) != 0) {
				showMenuMessage(-1);
				setDeadline(72);
			}
			break;
		case 8:
		case 5:
			if (input == 512) {
				player.setState(12);
				opponent.setState(11);
				return true;
			}
			if (input == 8388608) {
				setDeadline(180);
			} else if ((input & 983040) != 0) {
				setDeadline(72);
			}
			break;

		case 22:
			if (input == 4096) {
				messageId2 = -1;
			}
			break;
		}
		steerBudgetB = steerBudgetA = steerBudgetC = 0;
		return false;
	}

	static void onBattleEvent(boolean held, int eventMask, int eventValue) {
		switch (overlayActive) {
		case 1:
			setDeadline(0);
			opponent.setState(10);
			break;

		case 2:
			if (eventValue > 2048) {
				setDeadline(0);
			}
			opponent.setState(10);
			break;

		case 3:
			player.setState(8);
			opponent.tryReversal();
			setDeadline(36);
			break;

		case 6:
			setDeadline(player.stateDuration + 36);
			break;

		case 4:
			if (!held) {
				player.setState(10);
			} else {
				setDeadline(72);
			}
			break;

		case 9:
			opponent.setState(33);
			setDeadline(36);
			break;

		case 10:
			if (eventMask == 2048) {
				setDeadline(72);
			}
			break;

		case 13:
			if (opponent.state == 16) {
				setDeadline(72);
			}
			break;

		case 16:
			if (opponent.state == 66) {
				setDeadline(72);
			}
			break;

		case 14:
			if (opponent.state == 19) {
				setDeadline(72);
			}
			break;

		case 15:
			setDeadline(36);
			break;

		case 18:
			if (eventMask == 4) {
				setDeadline(player.stateDuration + 72);
				opponent.setState(29);
			}
			break;

		case 21:
			if (player.state == 50) {
				player.setState(54);
				opponent.setState(11);
			}
			break;

		case 22:
			if (eventMask == 256 && codeTable[0] != 2) {
				opponent.stunUntil = elapsedTime;
				opponent.cooldownUntil = elapsedTime + 10;
				setDeadline(108);
			}
			break;
		}
	}

	private static void enterScene(int scene) {
		boolean start = true;
		stageSpeed = 0;
		messageId2 = -1;
		flagW2 = true;
		soundPaused = true;
		flagV = false;

		switch (scene) {
		case 1:
			start = false;
			player.power = 500;
		// Scene 1 falls through to share scene 3's message and follow-up. Only the prompt differs.
		case 3:
			showMenuMessage(232);
			if (scene == 1) {
				setPrompt(229, 2);
			} else {
				setPrompt(231, 1);
			}
			messageId2 = 233;
			break;

		case 4:
			showMenuMessage(240);
			setPrompt(238, 2);
			messageId2 = 241;
			break;

		case 5:
			showMenuMessage(244);
			setPrompt(242, 2);
			messageId2 = 245;
			break;

		case 6:
			showMenuMessage(250);
			setPrompt(246, 3);
			messageId2 = 252;
			break;

		case 7:
			showMenuMessage(251);
			setPrompt(249, 1);
			messageId2 = 252;
			break;

		case 11:
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(260);
			// overlayActive is assigned only after this switch, so here it still holds the
			// previous scene.
			if (overlayActive == scene - 1) {
				setPrompt(256, 2);
			} else {
				setPrompt(258, 1);
			}
			messageId2 = 262;
			break;

		case 8:
			showMenuMessage(254);
			setPrompt(253, 1);
			messageId2 = 255;
			break;

		case 20:
			player.setFlagBits(32, 0);
			opponent.setFlagBits(32, 0);
			showMenuMessage(-1);
			setPrompt(288, 1);
			setDeadline(36);
			start = false;
			break;

		case 12:
			opponent.setState(30);
			showMenuMessage(-1);
			setPrompt(259, 1);
			start = false;
			break;

		case 9:
			flagW2 = false;
			soundPaused = false;
			setPrompt(234, 2);
		// Scene 9 falls through to share scene 10's message and follow-up.
		case 10:
			showMenuMessage(236);
			messageId2 = 237;
			start = false;
			break;

		case 13:
			showMenuMessage(267);
			setPrompt(263, 4);
			messageId2 = 268;
			start = false;
			break;

		case 14:
			player.setState(0);
			resetTimers();
			frameStartTime = 0L;
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(270);
			setPrompt(269, 1);
			messageId2 = 271;
			break;

		case 15:
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(272);
			setPrompt(274, 1);
			messageId2 = 273;
			break;

		case 16:
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(275);
			messageId2 = 276;
			break;

		case 17:
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(278);
			setPrompt(277, 1);
			messageId2 = 279;
			break;

		case 18:
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(282);
			setPrompt(280, 2);
			messageId2 = 283;
			break;

		case 19:
			flagW2 = false;
			soundPaused = false;
			showMenuMessage(289);
			setPrompt(284, 3);
			messageId2 = 291;
			break;

		case 21:
			showMenuMessage(295);
			setPrompt(292, 2);
			start = false;
			break;

		case 22:
			flagW2 = false;
			soundPaused = false;
			entityCount = 1;
			initParticle(0);
			showMenuMessage(298);
			setPrompt(296, 2);
			messageId2 = 299;
			break;

		case 23:
			showMenuMessage(-1);
			setPrompt(304, 3);
			start = false;
			break;

		default:
			start = false;
			break;
		}
		overlayActive = scene;
		lastStageTick = elapsedTime;
		// Scenes 11, 14-19 and 22 clear flagW2 and soundPaused, so the fighter reset only happens
		// for scenes 3-8.
		if (start && flagW2 && soundPaused) {
			player.setState(0);
			player.stunUntil = elapsedTime;
			player.setStatusFlag(64, false);
			opponent.setState(0);
			opponent.stunUntil = elapsedTime;
			opponent.setStatusFlag(64, false);
		}
	}

	static void setDeadline(int ticks) {
		// Only the first deadline is kept. Later calls are ignored until updateStage sets
		// timeoutTick back to MAX_VALUE.
		if (timeoutTick == Integer.MAX_VALUE) {
			timeoutTick = elapsedTime + ticks;
		}
	}

	private static void clearPendingMessage() {
		menuState = -1;
		errorCode = 83;
	}

	static void showMenuMessage(int msg) {
		menuState = msg;
		if (msg != -1) {
			overlayOffset = wrapLines(GameData.font, 1000, getString(msg), 0, 1);
			if (menuState != msg && overlayProgress != 0) {
				overlayProgress = 512;
			}
		}
	}

	static void setPrompt(int promptId, int promptStyle) {
		phaseTimer = 0;
		flagV = true;
		stageLimit = promptId;
		stageSpeed = promptStyle;
	}

	private static boolean canProceed() {
		if (overlayActive != 0 && messageId2 != -1 && !player.canDodgeLeft()
				&& !player.canDodgeRight())
			return true;
		return false;
	}

	static void postEvent(int value) {
		allocEvent((byte) 65, (byte) 4, value, 2000, 0, 0, 0);
	}

	private static int addEventText(String str, int delay, int mode) {
		int slot = 0;
		for (int idx = 0; idx < eventText.length; ++idx) {
			if (eventText[idx] != null)
				continue;
			slot = idx;
			break;
		}
		// When no slot is free, slot stays 0 and slot 0's text is overwritten.
		eventText[slot] = str;
		return allocEvent((byte) 66, (byte) 4, slot, delay, mode, 0, 0);
	}

	static int addEventTextSimple(String str, int delay) {
		return addEventText(str, delay, -1);
	}

	static int queueEvent(byte type, int delay, int param, int waitEvent,
			int priority) {
		FighterAi actor;
		if (type == 2
				&& (actor = waitEvent == 1 ? player : opponent)
						.hasStatusFlag(4)) {
			actor.setStatusFlag(4, false);
			setParticle(actor.targetIndex, actor.x,
					actor.y,
					actor.z, false, actor.displayHeading);
		}
		// The delay in milliseconds is converted at 36 ticks per 1000, with a minimum of 1. 500
		// gives 18, and 10 gives 1.
		return allocEvent(type, (byte) 2, max(1, delay * 36 / 1000), param,
				waitEvent, priority, 0);
	}

	private static void resetEventBuffer() {
		freeSlot = 0;
		// This clears entries 0..58.
		int index = 59;
		while (--index >= 0)
			eventType[index] = 0;
		nextSerial = 0;
	}
}
