import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

/**
 * This is the MIDlet and its worker. All state is static, and instance holds the running MIDlet.
 */
public class AppTHQWWEX extends MIDlet implements Runnable {

	private static final int[] eventQueue2 = new int[16];
	private static int lastSelected;
	private static int[] actions;
	private static int[] menuIndexes;
	private static int currentScreen;
	private static int[] counters;
	private static byte[][] selectionMasks;
	private static int defaultOptionCount;
	private static int[] cursorPositions;
	private static String errorText;
	private static String messageText;
	static int[] coordB;
	private static byte[] buffer;
	private static byte[] dataBuffer;
	private static DataBlock[] layers2 = new DataBlock[1];
	private static byte[][] levelData;
	private static int[] actionQueue;
	private static int[] codeTable;
	private static short[] eventQueue;
	private static short[] chunkOffsets;
	private static int languageCount;
	private static String currentLanguage;
	private static int languageIndex;
	private static boolean dirty;
	private static boolean dirty3;
	private static boolean aiEnabled;
	private static final Animation[] layers;
	private static int menuIndex;
	private static int currentItem;
	private static int pendingValueD;
	private static boolean active;
	private static volatile boolean running;
	static AppTHQWWEX instance;
	private static int[] angleTable = new int[72];
	private static String labelFour;
	private static int cupIndex;
	private static int moreGamesResult;
	private static boolean flagU;
	private static int[] altTable;
	private static Animation gameCanvas;
	private static int tableHash;
	private static int savedVariant;
	static int[] coordA;
	static int[] coordC;
	private static int lastIds[] = { -1, -1, -1 };
	private static int[] angleTable2;
	private static String labelText;
	private static Camera camera;
	private static Mesh characterMesh;
	private static Mesh[] meshes;
	private static AnimationController[] animControllers;
	private static Mesh groundMesh;
	private static Appearance appearance2;
	private static Image2D atlasImage;
	private static Image2D textureImage;
	private static byte[] pixelBuffer;
	private static int[] entityAngle;
	private static String caption;
	private static int dialogChoice;
	private static boolean flagT;
	private static int confirmIndex;
	static FighterAi playerUnit;
	private static FighterAi cpuUnit;
	private static boolean paused;
	private static int groupId;
	private static long frontChecksum;
	private static long altKey;
	private static int choiceIndex;
	private static boolean modelsReady;
	static boolean modelsLoaded;
	private static int[] progress;
	private static int randomSeed;
	private static String operatorCode;
	private static String subscriberId;
	private static World world;
	private static Transform transform;
	private static Graphics3D graphics3D;
	private static Background background;
	private static boolean busy;
	private static Mesh mesh;
	private static Appearance appearance;
	private static Appearance groundAppearance;
	private static Texture2D activeTexture;
	private static Texture2D altTexture;
	private static Texture2D frontTexture;
	private static int characterIndex;
	private static int tableVariant;
	private static int[] activeTable;
	private static boolean musicOn;
	private static int appearanceMask;
	private static boolean soundOn;
	private static boolean dirtyLayout;
	private static boolean flagY;
	private static boolean flagZ;
	private static boolean moreGamesEnabled;
	private static String aboutText;
	private static String mainModelUrl;
	private static String fallbackModelUrl;
	private static String backgroundModelUrl;
	private static boolean catalogueEnabled;
	private static boolean flagR;
	private static String catalogueMenuItem;
	private static boolean promptShown;
	private static int connectionState2;
	private static boolean flagS;
	private static boolean canMove;
	private static boolean freeContentEnabled;
	private static boolean flagX;
	private static boolean canAct;
	private static boolean cheatEnabled;
	private static boolean dirty2;
	private static boolean extraFlag;
	private static boolean flagU2;
	private static boolean audioLoaded;
	private static boolean optionFlag;
	private static int pendingCode;

	private static final boolean runCommand(int paramInt1) {

		// 0 does nothing and reports false. -3 does nothing and reports true.
		if (paramInt1 == 0)
			return false;
		if (paramInt1 == -3)
			return true;
		if (paramInt1 == -2) {
			int i = cursorPositions[currentScreen];
			activate(menuIndexes[i]);
		} else if (paramInt1 == -1) {
			currentScreen = 0;
			clearSelection();
			AppTHQWWEX.exitApp();
		} else if (paramInt1 == -4) {
			int i = actions[currentScreen];
			switchTo(i, true);
		} else if (paramInt1 >= 64) {
			// Commands from 64 up index chunk 2, which gives the first row in chunk 3. Each chunk
			// 3 row holds a condition in bits 0-7, a command in bits 8-15 and a follow-up command
			// in bits 16-31, which runs recursively.
			paramInt1 -= 64;
			int i = readChunkValue(2, paramInt1, 0);

			// scan the command chain until an entry whose condition holds
			while (true) {
				paramInt1 = i;
				int j = readChunkValue(3, paramInt1, 0);
				// A condition byte of 0 always holds, because checkCondition returns true for
				// unlisted codes.
				if (checkCondition(j & 0xFF)) {

					handleCommand((j >> 8) & 0xFF);

					paramInt1 = (j >>> 16);
					boolean v1 = runCommand(paramInt1);
					return true;
				}
				i++;
			}
		} else {
			switchTo(paramInt1, false);
		}

		return true;
	}

	private static final boolean checkCondition(final int paramInt) {

		boolean v1 = true;

		// Only the low 7 bits choose the test. Any code not listed here, including 0, counts as
		// true.
		switch (paramInt & 127) {
			case 1:
				v1 = flagX;
				break;
			case 2:
				v1 = catalogueEnabled;
				break;
			case 30:
				v1 = isFirstPlayer();
				break;
			case 22:
				v1 = isDemoNotFinished();
				break;
			case 18:
				v1 = (connectionState2 == 2);
				break;
			case 19:
				v1 = (connectionState2 > 0);
				break;
			case 29:
				v1 = isPlayerTurn();
				break;
			case 36:
				v1 = isMenuActive(groupId);
				break;
			case 34:
				v1 = (choiceIndex == 2);
				break;
			case 12:
				v1 = labelFour != null;
				break;
			case 11:
				v1 = isDialogConfirmed();
				break;
			case 16:
				{
					int stateValue = AppTHQWWEX.getStateValue();
					v1 = stateValue == 2;
				}
				break;
			case 13:
				v1 = languageCount > 1;
				break;
			case 4:
				{
					int i = cursorPositions[currentScreen];
					int j = slotAt(i);
					v1 = j == 31 || j == 32 || j == 33;
				}
				break;
			case 3:
				v1 = isMenuActive(dialogChoice);
				break;
			case 37:
				v1 = dirtyLayout;
				break;
			case 5:
				v1 = dirty3;
				break;
			case 38:
				v1 = isMenuActive(moreGamesResult);
				break;
			case 35:
			case 40:
				v1 = moreGamesEnabled;
				break;
			case 8:
				v1 = isMenuActive(confirmIndex);
				break;
			case 20:
				v1 = isBlockedItem(currentItem);
				break;
			case 41:
			case 25:
			case 9:
			case 23:
				v1 = true;
				break;
			case 24:
				v1 = running && active;
				break;
			case 26:
				v1 = pendingValueD == 0;
				break;
			case 17:
				v1 = menuIndex == 0;
				break;
			case 15:
				v1 = !isBitClear(menuIndex);
				break;
			case 6:
			case 31:
			case 39:
			case 10:
				v1 = false;
				break;
			case 7:
				v1 = freeContentEnabled;
				break;
			case 21:
				v1 = isDemoRunning();
				break;
			case 32:
				v1 = flagU;
				break;
			case 33:
				v1 = !isFireKey(pendingCode);
				break;
			case 28:
				v1 = playerUnit.canDodgeRight();
				break;
			case 14:
				v1 = (AppTHQWWEX.getStateValue() != languageIndex);
				break;
			case 27:
				v1 = playerUnit.canDodgeLeft();
				break;
		}

		// codes above 127 test the negated condition
		if (paramInt > 0x7F) {
			if (!v1) {
				return true;
			} else {
				return false;
			}
		}

		return v1;
	}

	private static void updateSelection() {
		if (gameCanvas != null) {
			final int v1 = gameCanvas.selectedIndex();
			if (lastSelected != v1) {
				removeSelected(angleTable2[0]);
				removeSelected(angleTable2[5]);
				if (v1 != -128) {
					lastSelected = v1;
					addSelected(v1);
				} else {
					lastSelected = -128;
					resolveConflicts();
				}
				requestUpdate(true);
			}

		}
	}

	final static void resolveConflicts() {

		if (flagY) {
			return;
		}

		final byte v1[] = selectionMasks[currentScreen];
		int v2 = 0;
		int v3 = 0;

		// The 9 mask bytes cover 72 slots, and slot = byte * 8 + bit, so byte 2 bit 3 is slot 19.
		// The screen is rebuilt as soon as one masked slot's selection disagrees with its
		// condition.
		label: while (v2 < 9) {

			final int v4 = v1[v2];

			int v5 = v2 << 3;

			for (int v6 = 0; v6 < 8; ++v6, ++v5) {
				if ((v4 & (1 << v6)) == 0) {
					continue;
				}

				final int v7 = lookupFlags(v5);

				if (checkCondition(v7 & 0xFF)) {
					if (!isSelected(v5)) {
						v3 = 1;
						break label;
					}

					continue;
				}

				if (!isSelected(v5)) {
					continue;
				}

				v3 = 1;
				break label;
			}

			++v2;
		}

		if (v3 != 0) {
			clearSelection();
			propagateAll();
			requestUpdate(true);
		}
	}

	private static final int lookupFlags(final int i1) {

		int v1 = -1;
		int v2 = 0;
		// The key packs the screen into the low 16 bits and the slot above them. A slot with no
		// row yields 0, a condition that always holds.
		final int v3 = currentScreen | ((i1) << 16);
		final int v4 = ((chunkOffsets[4] & 0xFFFF));

		for (int v5 = 0; v5 < v4; ++v5) {
			final int v6 = readChunkValue(4, v5, 0);
			if (v6 == v3) {
				v2 = v5;
				v1 = v2;
				break;
			}
		}

		int v7 = v1;

		if (v1 == -1)
			return 0;
		else
			return readChunkValue(4, v7, 1);
	}

	private static final void propagateAll() {

		// The first pass adds type-2 slots (menu options) and the second adds the rest. The cursor
		// is clamped between the two passes, once the option count is final.
		int i = 1;

		do {
			final byte v1[] = selectionMasks[currentScreen];
			int v2 = 0;

			while (v2 < 9) {
				final int v3 = v1[v2];
				int v5 = v2 << 3;

				int v7 = 0;
				while (v7 < 8) {
					int v8 = v3 & (1 << v7);
					if (v8 != 0) {
						final int v9 = readChunkValue(1, v5, 0);

						int v10;
						if (v9 == 2) {
							v10 = 1;
						} else {
							v10 = 0;
						}

						if ((i != 0 && v10 != 0 || i == 0 && v10 == 0)) {
							if (checkCondition(lookupFlags(v5) & 0xFF)) {
								addSelected(v5);
							}
						}
					}
					v7++;
					v5++;
				}

				++v2;
			}

			if (i == 0)
				break;
			final int v11 = cursorPositions[currentScreen];

			if (v11 > 0 && v11 > defaultOptionCount - 1) {
				cursorPositions[currentScreen] = defaultOptionCount - 1;
			}

			i = 0;
		} while (true);

		// -128 differs from any real index, so updateSelection is forced to reapply the canvas
		// selection.
		lastSelected = -128;
		updateSelection();
	}

	/**
	 * Type 2 appends to the option list. Any other type owns the single entry angleTable2[type],
	 * so a new slot of that type replaces the old one.
	 */
	private static void addSelected(final int i1) {

		final int v1 = readChunkValue(1, i1, 0);
		if (v1 == 2) {
			menuIndexes[defaultOptionCount++] = i1;
		} else {
			angleTable2[v1] = i1;
		}
	}

	private static void removeSelected(final int i1) {

		// -128 marks an empty entry.
		if (i1 == -128) {
			return;
		}

		final int v1 = readChunkValue(1, i1, 0);

		if (v1 == 2) {
			for (int v2 = 0; v2 < defaultOptionCount; ++v2) {
				if (menuIndexes[v2] == i1) {
					// This shifts the remaining entries left by one so the option list stays
					// contiguous.
					System.arraycopy(menuIndexes, v2 + 1, menuIndexes, v2, menuIndexes.length - (v2 + 1));

					--defaultOptionCount;
					break;
				}
			}
		} else {
			angleTable2[v1] = -128;
		}
	}

	private static final boolean isSelected(int v5) {

		final int v1 = readChunkValue(1, v5, 0);

		if (v1 == 2) {
			int v3 = 0;

			while (v3 < defaultOptionCount) {
				if (menuIndexes[v3] == v5) {

					boolean v4 = true;
					return v4;

				} else {
					++v3;
				}
			}
		} else if (angleTable2[v1] == v5) {
			return true;
		}

		return false;
	}

	private static final void clearSelection() {

		defaultOptionCount = 0;

		for (int v1 = 0; v1 < angleTable2.length; ++v1) {
			angleTable2[v1] = -128;
		}
	}

	private static void openPlatformUrl() {
		// A null messageText does nothing, and a failed platform request is ignored.
		if (messageText != null)
			try {
				MIDlet midlet = AppTHQWWEX.instance;
				midlet.platformRequest(messageText);
			} catch (Exception v1) {
			}
	}

	private static int decodeDx(final int i1) {

		// Bits 0-8 hold the magnitude and bit 9 the sign, scaled by 8, so values run from -4088 to
		// 4088. For example, 0x205 gives -40.
		final int v1 = ((i1) & 0x1FF) << 3;

		if ((i1 & 1 << 9) == 0) {
			return v1;
		} else {
			return -v1;
		}
	}

	private static int decodeDy(final int i1) {

		// Same layout as decodeDx, using bits 10-18 with the sign in bit 19.
		final int v1 = ((i1 >> 10) & 0x1FF) << 3;

		if ((i1 & 1 << 19) == 0) {
			return v1;
		} else {
			return -v1;
		}
	}

	private static int decodeDz(final int i1) {

		// Same layout as decodeDx, using bits 20-28 with the sign in bit 29.
		final int v1 = ((i1 >> 20) & 0x1FF) << 3;

		if ((i1 & 1 << 29) == 0) {
			return v1;
		} else {
			return -v1;
		}
	}

	private static boolean isNear(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
		// Both ranges are exclusive.
		if(abs(x2 - x1) < rangeX && abs(y2 - y1) < rangeY) {
			return true;
		} else {
			return false;
		}
	}

	static int quantizeAngle(final int i1) {
		// A full turn is 512 units, and this rounds to the nearest quarter turn. For example, 200
		// gives 256, and 500 wraps to 0.
		return ((i1 + 64 >> 7) & 3) << 7;
	}

	static boolean withinRadius(int x1, int z1, int x2, int z2, int radius) {
		// Shifting by 6 before squaring keeps the products in int range, at the cost of 64-unit
		// precision. The bound is strict.
		int dx = (x1 - x2) >> 6;
		int dz = (z1 - z2) >> 6;
		if (dx * dx + dz * dz < (radius >> 6) * (radius >> 6)) {
			return true;
		}
		return false;
	}

	/**
	 * The result is in 512-units-per-turn, and a negative low half mirrors it to 512 - angle. A
	 * packed value of 0 gives 0.
	 */
	static final int angleBetween(int x, int z) {
		long v3 = packLong(x, z);

		if (v3 == 0) {
			return 0;
		}

		int hi = (int) (v3 >> 32);

		int lo = (int) v3;
		int absLo = lo < 0 ? -lo : lo;

		int angle;
		if (hi >= 0) {
			angle = 64 - fixedCos(fixedDiv(hi - absLo, hi + absLo));
		} else {
			angle = 192 - fixedCos(fixedDiv(hi + absLo, absLo - hi));
		}

		if (lo < 0) {
			angle = 512 - angle;
		}

		return angle;
	}

	/**
	 * The result is in (-256, 256], the shortest signed turn. For example, a=10 and b=500 give 22.
	 */
	static final int wrapDelta(final int a, final int b) {
		final int v2 = a - b;

		if (v2 > 256) {
			return v2 - 512;
		}

		if (v2 > -256) {
			return v2;
		}

		return v2 + 512;
	}

	/**
	 * This returns i1 when it is positive and 0 otherwise. For example, 7 gives 7 and -5 gives 0.
	 */
	static final int negateMask(final int i1) {
		return i1 & (-i1 >> 31);
	}

	static final int setBits(final int i1, final int i2, final boolean z1) {
		if (z1) {
			return i1 | i2;
		} else {
			return i1 & ~i2;
		}
	}

	/**
	 * The seed advances on every call, and the mask keeps the value non-negative, so the result is
	 * in [0, i1). i1 must be positive.
	 */
	private static int nextRandom(final int i1) {

		++randomSeed;
		return (((randomSeed ^ 0xDEECE66D) * -554899859 + 11 & 0x7FFFFFFF) % i1);
	}

	private static void advanceStage() {
		final int v1 = countLoadSteps(false);

		setRy(v1);
	}

	/**
	 * A missing array always counts as stale.
	 */
	private static boolean isStale(final int[] i1, final long l1) {

		if (i1 == null) {
			return true;
		}

		final long v1 = checksum(i1);

		if (v1 != l1) {
			return true;
		}

		return false;
	}

	private static void refreshScene() {
		if (isStale(playerUnit.trail, frontChecksum)) {
			frontTexture = null;
		}

		if (isStale(cpuUnit.trail, altKey)) {
			altTexture = null;
		}

		int v1 = 0;

		switch (cupIndex) {
			case 0:
				v1 = 11670546;
				break;
			case 1:
				v1 = 6652394;
				break;
			case 2:
				v1 = 6439302;
				break;
			case 3:
				v1 = 3176050;
				break;
			case 4:
				v1 = 4485000;
				break;
			case 5:
				v1 = 15758341;
				break;
			case 6:
				v1 = 10919315;
				break;
		}

		// Re-pointing to altTable or changing entry 13 drops activeTexture, so loadTextures
		// rebuilds it. A cupIndex outside 0..6 stores 0.
		if (tableHash != 269598984 || activeTable[13] != v1) {
			tableHash = 269598984;
			activeTable = altTable;
			activeTable[13] = v1;
			activeTexture = null;
		}

		final int v2 = loadTextures(false);

		final int v3 = loadMeshes(false);

		final int v4 = loadAnimations(false);

		// The remaining weight of all stages is passed to setRy.
		final int v5 = (v2 + v3) + v4;
		setRy(v5);
	}

	private static int countLoadSteps(final boolean z1) {

		final int v1;

		if (z1) {
			v1 = 0;
		} else {
			v1 = 1;
		}

		// Counting starts at 1 to suppress loading, so that 1 is taken off again. For example, if
		// only the world is missing, loadScene(1) gives 2 and this returns 1.
		return loadScene(v1) - v1;
	}

	private static int loadTextures(final boolean z1) {

		final int v1;

		if (z1) {
			v1 = 0;
		} else {
			v1 = 1;
		}

		int v2 = v1;

		if (tableVariant != cupIndex) {

			if (v2 == 0) {
				tableVariant = cupIndex;
				loadResource(labelText, false, 128);
				decodeImage(0, -1);
				decodeImage(1, -1);

				switch (cupIndex) {
					case 0:
						decodeImage(2, -1);
						decodeImage(3, -1);
						decodeImage(4, -1);
						break;
					case 1:
						decodeImage(5, -1);
						decodeImage(6, -1);
						break;
					case 2:
						decodeImage(7, -1);
						decodeImage(8, -1);
						break;
					case 3:
						decodeImage(9, -1);
						decodeImage(10, -1);
						decodeImage(11, -1);
						decodeImage(12, -1);
						break;
					case 4:
						decodeImage(13, -1);
						decodeImage(14, -1);
						break;
					case 5:
						decodeImage(6, -1);
						decodeImage(15, -1);
						decodeImage(16, -1);
						break;
					case 6:
						decodeImage(17, -1);
						decodeImage(18, -1);
						break;
				}
				switch (cupIndex) {
					case 0:
					case 1:
					case 2:
						// Cups 0-2 use mask 14 and the rest use 2.
						appearanceMask = 14;
						break;
					case 3:
						appearanceMask = 2;
						break;
					case 4:
						appearanceMask = 2;
						break;
					case 5:
						appearanceMask = 2;
						break;
					case 6:
						appearanceMask = 2;
						break;
				}
				if (atlasImage == null) {
					// Format 99 is Image2D.RGB, so pixelBuffer must hold at least 128 * 128 * 3
					// bytes.
					atlasImage = new Image2D(99, 128, 128);
				}

				atlasImage.set(0, 0, 128, 128, pixelBuffer);

				final Texture2D v3 = new Texture2D(atlasImage);
				// 228 is Texture2D.FUNC_REPLACE and 68 is CompositingMode.REPLACE, so texels are
				// drawn without lighting or alpha blending.
				v3.setBlending(228);
				appearance.setTexture(0, v3);
				final PolygonMode v4 = new PolygonMode();
				v4.setPerspectiveCorrectionEnable(false);
				appearance.setPolygonMode(v4);
				final CompositingMode v5 = new CompositingMode();
				v5.setBlending(68);
				appearance.setCompositingMode(v5);

				if (groundAppearance == null) {
					groundAppearance = groundMesh.getAppearance(0);
				}
				groundAppearance.setTexture(0, v3);

				final int v6 = progress[1];
				progress[1] = v6 + 15;

			}

			v2 += 1 * 15;
		}

		if (activeTable != null && activeTexture == null) {
			if (v2 == 0) {
				// The first call only starts loading, and later calls poll loadSegments until it
				// finishes. Only then is busy cleared.
				if (!busy) {
					busy = true;
					loadStartScreen();
				} else if (loadSegments(activeTable)) {
					busy = false;

					if (textureImage == null) {
						textureImage = new Image2D(99, 64, 64);
					}
					textureImage.set(0, 0, 64, 64, pixelBuffer);
					activeTexture = new Texture2D(new Image2D(99, 64, 64, pixelBuffer));
					activeTexture.setBlending(228);

				}
				final int v7 = progress[1];
				progress[1] = v7 + 15;
			}

			// This is 15 per pair of table entries, plus 15. For example, a 28-entry table weighs
			// 225.
			v2 += ((activeTable.length / 2 * 15) + (1 * 15));

		}
		return v2 - v1;
	}

	private static int loadMeshes(final boolean z1) {
		final int v1;
		if (z1) {
			v1 = 0;
		} else {
			v1 = 1;
		}

		return loadMeshSteps(v1) - v1;
	}

	private static int loadAnimations(final boolean z1) {
		final int v1;

		if (z1) {
			v1 = 0;
		} else {
			v1 = 1;
		}

		return loadAnimationSteps(v1) - v1;
	}

	private static void swapIfUnflipped() {
		if (!flagZ)
			swapBuffers();
	}

	private static void swapIfFlipped() {
		if (flagZ)
			swapBuffers();
	}

	/**
	 * This exchanges the table hash, the variant and the texture with the CPU unit, and flagZ
	 * records which side is active. The two wrappers above call it only when flagZ is in the wrong
	 * state.
	 */
	private static void swapBuffers() {
		flagZ = !flagZ;

		int tmpHash = cpuUnit.lastStepTime;
		cpuUnit.lastStepTime = tableHash;
		tableHash = tmpHash;

		int tmpVariant = cpuUnit.tickCounter;
		cpuUnit.tickCounter = savedVariant;
		savedVariant = tmpVariant;

		Texture2D tmpTex = altTexture;
		altTexture = activeTexture;
		activeTexture = tmpTex;
	}

	// performs the next pending load step when phase is 0; returns the remaining step weight
	private static int loadScene(int phase) {
		try {

			if (camera == null) {
				if (phase == 0) {
					transform = new Transform();
					graphics3D = Graphics3D.getInstance();
					camera = new Camera();
					background = new Background();
					final int v4 = progress[1];
					progress[1] = v4 + 5;
				}
				phase += 5;
			}

			if (mesh == null) {
				if (phase == 0) {
					final Object3D[] v4 = Loader.load(backgroundModelUrl);

					mesh = (Mesh) v4[0].find(10);
					appearance = mesh.getAppearance(0);

					final int v5 = progress[1];
					progress[1] = v5 + 45;
				}

				phase += 45;
			}

			if (meshes[meshes.length - 1] == null) {
				if (phase == 0) {
					Object3D[] v4;
					if (characterIndex == 0) {
						v4 = Loader.load(mainModelUrl);
					} else {
						// Character 0 comes from mainModelUrl, and character n from "/character" +
						// n + ".m3g".
						v4 = Loader.load(resourcePath(
								new StringBuffer().append("/character").append(characterIndex).append(".m3g")
										.toString()));
					}
					characterMesh = (Mesh) v4[0].find(1);

					// The first character loaded creates the one appearance that all characters
					// share. 160 is PolygonMode.CULL_BACK.
					if (appearance2 == null) {
						appearance2 = characterMesh.getAppearance(0);

						CompositingMode v6 = new CompositingMode();
						v6.setBlending(68);
						appearance2.setCompositingMode(v6);
						PolygonMode v7 = new PolygonMode();
						v7.setCulling(160);
						v7.setPerspectiveCorrectionEnable(false);
						appearance2.setPolygonMode(v7);

					}
					characterMesh.setAppearance(0, appearance2);

					meshes[characterIndex] = characterMesh;

					// characterIndex advances so the next call loads the next character, and
					// characterMesh is reset to the first one.
					characterMesh = meshes[0];

					characterIndex += 1;

					final int v5 = progress[1];
					progress[1] = v5 + 30;
				}

				phase += 30 * meshes.length;
			}

			if (animControllers == null) {
				if (phase == 0) {
					animControllers = new AnimationController[111];

					for (int v7 = 0; v7 < animControllers.length; ++v7) {
						Object3D v4 = null;

						for (int v8 = 0; v8 < meshes.length; ++v8) {
							// The first mesh containing the ID wins, and that mesh becomes the
							// controller's user object.
							v4 = ((Object3D) meshes[v8]).find(readChunkValue(10, v7, 0));

							if (v4 != null && (v4 instanceof AnimationController)) {
								v4.setUserObject(meshes[v8]);
								break;
							}
						}
						if (v4 instanceof AnimationController) {
							animControllers[v7] = (AnimationController) v4;
						}
					}
					// missing controllers fall back to a shared one
					for (int v9 = 0; v9 < animControllers.length; ++v9) {
						if (animControllers[v9] == null) {

							int v2 = 0;
							switch (v9) {
								case 1:
									v2 = 0;
									break;
								case 3:
								case 4:
									v2 = 36;
									break;
								case 6:
								case 7:
								case 80:
								case 87:
								case 88:
									v2 = 5;
									break;
								case 9:
								case 11:
									v2 = 8;
									break;
								case 13:
									v2 = 12;
									break;
								case 15:
									v2 = 14;
									break;
								case 82:
								case 85:
									v2 = 32;
									break;
								case 84:
									v2 = 83;
									break;

								case 91:
								case 92:
								case 93:
								case 94:
								case 95:
								case 96:
								case 97:
								case 98:
								case 99:
								case 100:
								case 101:
								case 102:
								case 103:
								case 104:
								case 105:
								case 106:
								case 107:
								case 108:
								case 109:
								case 110:
									// Even indices in 91..110 share slot 90 and odd ones share
									// slot 89.
									v2 = (v9 & 1) == 0 ? 90 : 89;
									break;
							}

							animControllers[v9] = animControllers[v2];
						}
					}

					final int v6 = progress[1];
					progress[1] = v6 + 5;
				}

				phase += 5;
			}

			if (groundMesh == null) {
				if (phase == 0) {
					final Object3D[] v4 = Loader.load(fallbackModelUrl);

					groundMesh = (Mesh) v4[0].find(1);

					final int v5 = progress[1];
					progress[1] = v5 + 25;
				}

				phase += 1 * 25;
			}

			if (world == null) {
				if (phase == 0) {
					world = new World();
					world.setBackground(background);
					((Group) world).addChild(mesh);
					((Group) world).addChild(camera);
					world.setActiveCamera(camera);

				}
				phase += 1;
			}
		} catch (Exception v1) {
		}

		return phase;
	}

}
