import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Loader;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable
{
	private static GameCanvas canvas;
	private static Display display;
	static AppTHQWWEX instance;
	
	/**
	 * Provides synchronization whenever the app is started or paused
	 */
	private static Object mutex = new Object();
	
	private static byte[] dataBuffer;
	
	private static Graphics graphics;
	
	private static int screenWidth;
	private static int screenHeight;
	
	private static int[] angleTable = new int[72];
	
	private static final int[] eventQueue2 = new int[16];
	
	private static Entity[] entities = new Entity[38];
	
	private static Layer[] layers2 = new Layer[1];
	
	private static int[] lastIds = new int[] {-1, -1, -1};
	
	private static int[] progress;
	
	private static byte[] readBuffer;
	
	private static byte[] buffer;
	
	private static byte[] fontData;
	
	private static boolean audioLoaded2;
	
	private static boolean dataLoaded;
	
	private static short[][] outfitData;
	
	private static byte[][] frameData;
	
	private static boolean paused2;
	private static boolean ready2;
	
	private static byte[][][] fontCharMapsAlt;
	private static byte[][][] animData;
	private static char[] charBuffer;
	
	/**
	 * no. of chunks in *.db
	 */
	private static int entryCount;
	
	/**
	 * no. of alt-chunks in *.db
	 */
	private static int altEntryCount;
	
	private static byte[][] chunkData;
	/**
	 * meta data of chunks
	 */
	private static byte[][] chunkDims;
	private static short[] chunkOffsets;
	private static byte[] chunkFlags;
	
	/**
	 * How many language options do we have?
	 */
	private static int languageCount;
	/**
	 * Selected language index
	 */
	private static int languageIndex;
	
	/**
	 * Comma separated list of the supported language codes
	 */
	private static String label;
	
	private static boolean dirty3;
	
	private static int screen12Option;
	private static int languageOption;
	private static int screen28Option;
	private static int screen32Option;
	private static int screen44Option;
	
	private static Thread[] threads;
	
	/**
	 * Current load percentage.
	 */
	private static int loadProgress;
	
	/**
	 * These are per language
	 */
	private static String[] labelLines;
	
	/**
	 * Splash progress
	 */
	private static int splashIndex;
	private static boolean active;
	private static int splashTimer;
	
	private static volatile int gameState;
	private static boolean busy;
	
	private static volatile boolean running;
	
	private static byte[][] selectionMasks;
	
	private static int[] cursorPositions;
	
	private static final Clock clock;
	
	private static int currentScreen;
	
	private static int errorCode;
	
	private static int[] menuIndexes;
	
	/**
	 * Default option count.
	 */
	private static int defaultOptionCount;
	
	private static boolean soundOn;
	
	private static boolean flagU2;
	private static boolean flagV2;
	private static boolean flagW;
	
	/**
	 * Current required 3D model .m3g file
	 */
	private static String mainModelUrl;
	
	private static String labelText;
	
	private static int[] altTable;
	private static int[] activeTable;
	
	private static boolean flagZ;
	private static boolean loaded;
	
	private static int characterIndex;
	
	private static boolean animationsReady;
	private static boolean flagD;
	private static boolean flagF;
	private static boolean flagG;
	static boolean debugFlagH;
	static boolean bonusActive;
	
	private static boolean compact;
	private static boolean finishedLap;
	private static boolean flagL;
	private static boolean flagM;
	private static boolean flagN;
	private static boolean flagO;
	private static boolean driftAllowed;
	private static boolean flagQ;
	private static boolean flagS;
	private static boolean flagU;
	private static boolean flagV;
	
	private static byte[] auxData;
	
	private static int optionVariant;
	
	private static byte extraOptionCount;
	
	private static String statusText;
	
	private static Image splashImage;
	
	
	/**
	 * Reads the old cursor before storing so refresh() runs only when the option actually changes.
	 * Screens 12, 17, 28, 32 and 44 keep their choice in their own field; every other screen uses
	 * cursorPositions and reapplies options.
	 */
	private static void setOption(int option)
	{
		int previous = getCursorPosition();
		switch(currentScreen)
		{
		case 12:
			screen12Option = option;
			break;
		case 17:
			languageOption = option;
			break;
		case 28:
			screen28Option = option;
			break;
		case 32:
			screen32Option = option;
			break;
		case 44:
			screen44Option = option;
			break;
		default:
			cursorPositions[currentScreen] = option;
			applyOptions(false);
			break;
		}
		if(option != previous)
		{
			refresh();
		}
	}
	
	/**
	 * Must stay in step with getOptionText: each count here bounds the indexes that method accepts
	 * for the same screen.
	 */
	private static int getOptionCount()
	{
		switch(currentScreen)
		{
		case 12:
			if(optionVariant == 0)
			{
				return 3;
			}
			return 2;
		case 17:
			return languageCount;
		case 28:
			return 3;
		case 32:
			return 11 + extraOptionCount;
		case 44:
			return 2;
		default:
			return defaultOptionCount;
		}
	}
	
	private static String getOptionText(int index)
	{
		switch(currentScreen)
		{
		// With optionVariant 0 the three options map to strings 180..182; otherwise only two are
		// offered, 181 and 182.
		case 12:
			if(optionVariant == 0)
			{
				return getString(index + 180);
			}
			if(index == 0)
			{
				return getString(181);
			}
			return getString(182);
		case 17:
			return getLanguageNames()[index];
		case 28:
			return getString(index + 122);
		case 32:
			return getListItemText(index);
		case 44:
			return getString(index + 172);
		default:
			return getMenuItemText(menuIndexes[index]);
		}
	}


	/**
	 * Handler for all thread invocations
	 */
	public final void run()
	{
		// Each worker finds its job by looking itself up in threads, so a thread not registered in
		// slots 0..5 does nothing.
		if(threads == null)
			return;
		int slot;
		synchronized(threads)
		{
			slot = -1;
			Thread currThread = Thread.currentThread();
			
			for(int i = 0; i < 6; ++i)
			{
				if(threads[i] == currThread)
				{
					slot = i;
					break;
				}
			}
			
			if(slot == -1)
				return;
		}
		
		try
		{
			switch(slot)
			{
				case 3:
				{
					// The loader waits half a second before it starts work.
					try
					{
						Thread.sleep(500);
					}
					catch(Exception e)
					{
					}
					
					String languages = ((MIDlet) instance).getAppProperty("Multi-Language-Options");
					
					if(languages == null)
					{
						label = "en,de,es,fr,it";
					}
					else
					{
						// Keeps only codes found in the supported list, in the order the property
						// gives them, comma separated with no trailing comma.
						languages = languages.trim();
						
						final int languageOptionCount = countItems(languages);
						
						// remove any invalid languages
						final StringBuffer langBuffer = new StringBuffer();
						for(int i = 0; i < languageOptionCount; ++i)
						{
							final String language = splitCsvField(languages, i, ',');
							if(indexOfLanguage("en,de,es,fr,it", language) != -1)
							{
								if(langBuffer.length() != 0)
									langBuffer.append(",");
								langBuffer.append(language);
							}
						}
						label = langBuffer.toString();
					}
					
					languageCount = countItems(label);
					languageIndex = -1;
					
					// If only one language, select and continue, else select in language screen
					if(languageCount == 1)
					{
						setLanguageIndex(0);
						dirty3 = false;
					}
					else
					{
						// loadRecords may restore a saved languageIndex; a value outside
						// 0..languageCount-1 is treated as not saved.
						loadRecords("la");
						
						if(languageIndex >= 0 && languageIndex < languageCount)
						{
							setLanguageIndex(languageIndex);
							dirty3 = false;
						}
						else
						{
							// dirty3 ends up true only when the language came from the locale or
							// the fallback to 0, never from a single option or a saved choice.
							detectLocale();
							
							if(languageIndex == -1)
								setLanguageIndex(0);
							
							dirty3 = true;
						}
					}
					
					// loadProgress is a step counter, not a percentage of bytes: 1..7 for the
					// fixed steps, then 7..19 while blocks load, and 20 when done.
					loadProgress = 1;
					loadFonts();
					loadProgress = 2;
					loadOutfits();
					loadProgress = 3;
					initMenus();
					loadProgress = 4;
					loadAudioIndex();
					loadProgress = 5;
					loadStringOffsets();
					loadProgress = 6;
					loadProgress = 7;
					
					// progress[1] of progress[0] blocks are done
					while(!loadResourceBlock(1))
					{
						// Multiplying before dividing keeps integer precision; with 6 blocks and 3
						// done this gives 7 + 36 / 6 = 13. progress[0] must be nonzero, since a
						// division by zero would end the loader through the outer catch with
						// running still false.
						loadProgress = 7 + 12 * progress[1] / progress[0];
						try
						{
							Thread.sleep(10);
						}
						catch(Exception e)
						{
						}
					}
					loadProgress = 20;
					// Mark game ready
					running = true;
					refresh();
					break;
				}
				case 4:
				{
					runFrameLoop();
					break;
				}
				case 5:
				{
					// The model only needs to be loaded once
					if(loaded == false)
					{
						// Set before loading, so a load that throws is not retried on later calls.
						loaded = true;
						try
						{
							if(characterIndex == 0)
							{
								// load main model file
								Loader.load(mainModelUrl);
							}
							else
							{
								Loader.load(resourcePath("/character" + characterIndex + ".m3g"));
							}
						}
						catch(final Exception e)
						{
						}
					}
					
					break;
				}
			}
		}
		catch(Exception ex)
		{
		}
		
		// Clear the slot unless another thread has taken it over
		if(threads == null)
			return;
		// Clears the slot only if this thread still owns it, so a newer thread started into the
		// same slot is not wiped out.
		synchronized(threads)
		{
			if(!isNotCurrentThread(slot))
				clearThread(slot);
		}
	}
	
	
	private static boolean isNotCurrentThread(int slot)
	{
		// With no thread table every caller is treated as not owning a slot.
		if(threads == null)
			return true;
		boolean result = false;
		synchronized(threads)
		{
			result = threads[slot] != Thread.currentThread();
		}
		return result;
	}
	
	
	private static void clearThread(int slot)
	{
		synchronized(threads)
		{
			threads[slot] = null;
		}
	}
	
	private static void startThread(int threadID)
	{
		// The thread is stored in its slot before start(), otherwise run() could look itself up
		// too early and return without doing its job.
		Thread t = new Thread(instance);
		t.setPriority(Thread.MIN_PRIORITY);
		synchronized(threads)
		{
			threads[threadID] = t;
		}
		t.start();
	}
		
	public void destroyApp(final boolean unconditional)
	{
		synchronized(mutex)
		{
			// Clearing slot 4 takes ownership away from the frame-loop thread, so its end-of-run
			// cleanup leaves the slot alone.
			clock.stop();
			clearThread(4);
			
			// Before the loader has finished, audio and channel teardown is skipped.
			if(!running)
				return;
			
			resetChannelOne2();
			
			deactivateChannels();
			
			busy = true;
			
			openPlatformUrl();
		}
	}

	  
	/**
	 * MIDlet startup
	 */
	public void startApp()
	{
		// Synchronize with pauseApp
		synchronized(mutex)
		{
			// Make sure this block only runs once
			if(gameState == 0)
			{
				gameState = 2;
				
				instance = this;
				display = Display.getDisplay(this);
				
				canvas = new GameCanvas();
				
				// Each line lists one translation per language, in the same order as the
				// "en,de,es,fr,it" list, so a translation can never contain a comma.
				labelLines[0] = "Game suspended,Spiel unterbrochen,Partida suspendida,Jeu interrompu,Gioco sospeso";
				labelLines[1] = "Enable Sounds?,Ton an?,¿Activar sonido?,Activer le son ?,Abilitare il suono?";
				labelLines[2] = "Loading,Laden,Cargando,Chargement,Caricamento";
				labelLines[3] = "Select,Wählen,Selec.,Sélect.,Selez.";
				labelLines[4] = "Exit,Been.,Salir,Quit.,Esci";
				labelLines[5] = "Continue,Weiter,Continúa,Contin.,Continua";
				labelLines[6] = "Yes,Ja,Sí,Oui,Sì";
				labelLines[7] = "No,Nein,No,Non,No";
				labelLines[8] = "More,Mehr,Más,Plus,Altro";
				labelLines[9] = "Back,Zurück,Atrás,Retour,Ind.";
				labelLines[10] = "Accept,Akzept,Aceptar,Accepter,Accetta";
				labelLines[11] = "Start,Start,Com.,Lancer,Avvia";
				labelLines[12] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non è possibile usare il gioco in questa modalità. Ruota lo schermo per continuare.";
				labelLines[13] = "st,.,º,er,º";
				labelLines[14] = "nd,.,º,e,º";
				labelLines[15] = "rd,.,º,e,º";
				labelLines[16] = "th,.,º,e,º";
				
				initFont(4, 27302);
				initFont(5, 16777215);
				
				// skip version
				readResourceBytes(resourcePath("/dbmeta"));
				// The first three bytes of dbmeta are skipped; both counts are unsigned bytes, so
				// each is 0..255.
				int index = 3;
				
				// entryCount, altEntryCount
				entryCount = readBuffer[index++] & 0xff;
				altEntryCount = readBuffer[index++] & 0xff;
				
				int MapCountD = entryCount + altEntryCount;
				
				chunkDims = new byte[MapCountD][];
				
				chunkOffsets = new short[MapCountD];
				// per chunk: length-prefixed dims followed by a 16-bit offset
				for(int i = 0; i < MapCountD; ++i)
				{
					int count = readBuffer[index++] & 0xff;
					
					byte[] result = new byte[count];
					
					for(int j = 0; j < count; ++j)
					{
						result[j] = readBuffer[index++];
					}
					
					chunkDims[i] = result;
					
					// Big-endian 16-bit offset: bytes 0x01 0x2C give 300. Values above 0x7FFF come
					// out negative once cast to short.
					chunkOffsets[i] = (short) (((readBuffer[index++] & 0xff) << 8) | (readBuffer[index++] & 0xff));
				}
				
				// Flags follow all the dims and offsets, one byte per chunk, so the per-chunk loop
				// above must consume exactly its bytes.
				chunkFlags = new byte[MapCountD];
				for(int i = 0; i < MapCountD; ++i)
				{
					chunkFlags[i] = readBuffer[index++];
				}
				
				chunkData = new byte[MapCountD][];
				loadChunks(null);
				
				resume(true);
				
				display.setCurrent(canvas);
				
				clearSelection();
				
				// The byte casts are needed for masks of 0x80 and above, because Java bytes are
				// signed.
				selectionMasks[1][0] = (byte) 0xC0;
				selectionMasks[1][2] = 0x02;
				selectionMasks[1][3] = (byte) 0x80;
				selectionMasks[1][5] = (byte) 0x80;
				
				selectionMasks[2][0] = 0x40;
				selectionMasks[2][1] = 0x02;
				selectionMasks[2][4] = 0x1C;
				selectionMasks[2][5] = 0x3F;
				
				selectionMasks[6][0] = 0x40;
				selectionMasks[6][2] = 0x03;
				selectionMasks[6][3] = (byte) 0x80;
				selectionMasks[6][5] = 0x10;
				selectionMasks[6][6] = 0x0C;
				
				selectionMasks[8][6] = 0x60;
				
				selectionMasks[10][1] = 0x01;
				selectionMasks[10][2] = 0x08;
				
				selectionMasks[12][0] = (byte) 0x80;
				selectionMasks[12][2] = 0x04;
				
				selectionMasks[13][0] = (byte) 0X80;
				
				selectionMasks[14][0] = 0x18;
				
				selectionMasks[15][0] = 0x01;
				selectionMasks[16][0] = 0x18;
				
				selectionMasks[17][0] = (byte) 0xC0;
				selectionMasks[19][0] = (byte) 0x80;
				
				selectionMasks[20][0] = (byte) 0xC0;
				
				selectionMasks[21][0] = (byte) 0xC0;
				selectionMasks[22][0] = (byte) 0xC0;
				
				selectionMasks[26][0] = 0x01;
				selectionMasks[27][0] = 0x18;
				selectionMasks[28][0] = (byte) 0xC0;
				selectionMasks[29][0] = (byte) 0xC0;
				selectionMasks[29][4] = (byte) 0xE0;
				selectionMasks[30][0] = 0x01;
				
				selectionMasks[32][0] = (byte) 0xC0;
				selectionMasks[32][1] = (byte) 0x80;
				
				selectionMasks[34][0] = (byte) 0x80;
				selectionMasks[34][3] = 0x10;
				selectionMasks[37][7] = 0x20;
				
				selectionMasks[41][1] = 0x10;
				selectionMasks[41][2] = 0x60;
				selectionMasks[41][3] = 0x20;
				
				selectionMasks[42][3] = 0x02;
				selectionMasks[43][1] = 0x04;
				selectionMasks[44][0] = 0x40;
				selectionMasks[45][1] = 0x04;
				selectionMasks[45][3] = 0x02;
				
				selectionMasks[47][1] = (byte) 0x80;
				selectionMasks[47][2] = 0x10;
				
				selectionMasks[49][1] = (byte) 0x80;
				selectionMasks[49][2] = 0x08;
				
				selectionMasks[52][7] = 0x03;
				
				selectionMasks[54][0] = 0x18;
				
				selectionMasks[62][1] = 0x02;
				selectionMasks[62][2] = 0x08;
				
				selectionMasks[63][0] = 0x18;
				
				showScreen(11, false);
			}
		}
	}
	
	private static void startLoaderThread()
	{
		startThread(3);
	}
	
	private static void checkLoadProgress()
	{
		// Sets error 88 only once loading has completed and at least 200 time units remain.
		if(running && (getRemainingTime() >= 200))
		{
			errorCode = 88;
		}
	}
	
	private static final void drawLoadingBar()
	{
		if(canDraw())
		{
			drawPacked(GameData.audioLoaded2, 0, 0);
			
			fillClipRect(0x00ffffff);
			
			restoreClip();
		}
	}
	
	private static void showTopMenu()
	{
		setChannelState(true, 1);
	}
	
	private static void hideTopMenu()
	{
		setChannelState(false, 1);
	}
	
	private static void resetDialogState()
	{
		drawDialog(false, null, null, false, false);
	}
	
	private static boolean drawDialog(boolean scoringEnabled, String newLabelText, String newTitleText,
			boolean dialogChanged, boolean hitDialogOverride)
	{
		// Yields 2..5: 4 or 5 when dialogChanged is set, 2 or 3 otherwise, picking the lower one
		// when scoringEnabled is true.
		int fontIndex = getLayoutIndex(true, dialogChanged);
		
		String labelText;
		String titleText;
		if(scoringEnabled)
		{
			labelText = newLabelText;
			titleText = newTitleText;
		}
		else
		{
			labelText = getTitleText();
			titleText = getLabelText();
		}
		
		int newItemHeight = 0;
		if(hitDialogOverride)
		{
			newItemHeight = fontHeight(fontIndex) + 14;
		}
		
		// left-aligned banner
		if(labelText != null)
		{
			int W = textWidth(fontIndex, (Object) labelText) + (GameData.renderNonce - GameData.boxPad);
			// dY is never positive, so a banner taller than boxMaxWidth grows upward. With
			// boxMaxWidth 20 and a font height of 12, the height is 26 and dY is -6.
			int dY = min(0, GameData.boxMaxWidth - max(newItemHeight, GameData.boxMaxWidth));
			
			drawBannerText(dialogChanged, packLong(GameData.panelX, GameData.panelY + dY, W, max(newItemHeight, GameData.boxMaxWidth)), labelText);
		}
		
		// right-aligned banner
		if(titleText != null)
		{
			int W = textWidth(fontIndex, (Object) titleText) + (GameData.renderNonce - GameData.boxPad);
			int dY = min(0, GameData.boxMaxWidth - max(newItemHeight, GameData.boxMaxWidth));
			
			// The right banner ends at panelX + panelHeight, so its left edge moves left as the
			// text gets wider.
			drawBannerText(dialogChanged, packLong(GameData.panelX + GameData.panelHeight - W, GameData.panelY + dY, W, max(newItemHeight, GameData.boxMaxWidth)), titleText);
		}
		
		return false;
	}
	
	private static boolean drawBannerText(boolean vertAlign, long pos2, String name)
	{
		drawPacked(pos2, 0, 0);
		
		drawFrameDecor(false, false);
		
		drawAlignedString(getLayoutIndex(true, vertAlign), name, 3);
		
		restoreClip();
		
		return false;
	}
	
	private static final boolean drawArcs(long newPos, long pos2, int clrGame, boolean up)
	{
		drawPacked(newPos, 0, clrGame);
		
		drawFrameDecor(false, false);
		
		final Graphics g = graphics;
		drawPacked(pos2, 0, 0);
		
		final int midX = screenWidth / 2;
		final int y0 = up ? 0 : (screenHeight - 1);
		// Only the low 16 bits of pos2 give the triangle height in rows.
		int height = (int) pos2 & 0xFFFF;
		int i;
		
		// widening triangle, one line per row
		for(i = 0; i < height; ++i)
		{
			final int x0 = midX - i;
			final int x1 = midX + i;
			final int yi = (up ? i : -i);
			g.setColor(0x00219ad9);
			drawHLine(g, x0, y0 + yi, x1);
			// From row 1 on, a darker line is drawn one pixel inside, so only the two end pixels
			// keep the lighter edge color.
			if(i > 0)
			{
				g.setColor(0x000071b2);
				drawHLine(g, x0 + 1, y0 + yi, x1 - 1);
			}
		}
		
		// Two restores, one for each drawPacked call above.
		restoreClip();
		restoreClip();
		
		return false;
	}

	
	/**
	 * Draws a gradient decoration frame over the current clip area
	 */
	private static final void drawFrameDecor(boolean useDefaultColor, boolean softFade)
	{
		final Graphics g = graphics;
		
		// draw outer border
		g.setColor(0x00d9e2f1);
		drawVLine(g, 0, 6, screenHeight - 4);
		drawVLine(g, 1, 4, screenHeight - 2);
		drawVLine(g, 2, screenHeight - 4, screenHeight - 2);
		drawVLine(g, 3, screenHeight - 3, screenHeight - 3);
		
		drawVLine(g, screenWidth - 1, 6, screenHeight - 4);
		drawVLine(g, screenWidth - 2, 4, screenHeight - 2);
		drawVLine(g, screenWidth - 3, screenHeight - 4, screenHeight - 2);
		drawVLine(g, screenWidth - 4, screenHeight - 3, screenHeight - 3);
		
		fillRect(g, 3, screenHeight - 2, screenWidth - 6, 2);
		
		// draw soft shadow
		g.setColor(0x00adc0e2);
		fillRect(g, 4, screenHeight - 4, screenWidth - 8, 2);
		drawVLine(g, 3, screenHeight - 5, screenHeight - 4);
		drawVLine(g, screenWidth - 4, screenHeight - 5, screenHeight - 4);
		drawVLine(g, 2, screenHeight - 6, screenHeight - 5);
		drawVLine(g, screenWidth - 3, screenHeight - 6, screenHeight - 5);
		
		// corner points
		g.setColor(useDefaultColor ? 0x0061a9de : 0x00c3e9f9);
		fillRect(g, 2, screenHeight - 7, 1, 1);
		fillRect(g, screenWidth - 3, screenHeight - 7, 1, 1);
		fillRect(g, 4, screenHeight - 5, 1, 1);
		fillRect(g, screenWidth - 5, screenHeight - 5, 1, 1);
		
		g.setColor(useDefaultColor ? 0x0061beeb : 0x00c3f0ff);
		fillRect(g, 2, 2, 1, 1);
		fillRect(g, screenWidth - 3, 2, 1, 1);
		fillRect(g, 4, 0, 1, 1);
		fillRect(g, screenWidth - 5, 0, 1, 1);
		
		// body
		g.setColor(useDefaultColor ? 0x000071b2 : 0x009fe5ff);
		fillRect(g, 5, 0, screenWidth - 10, 1);
		fillRect(g, 3, 1, screenWidth - 6, 2);
		fillRect(g, 2, 3, screenWidth - 4, screenHeight - 10);
		fillRect(g, 3, screenHeight - 7, screenWidth - 6, 2);
		fillRect(g, 5, screenHeight - 5, screenWidth - 10, 1);
		
		// highlight along the top edge
		g.setColor(useDefaultColor ? 0x00219ad9 : 0x00c3f0ff);
		fillRect(g, 7, 1, screenWidth - 14, 1);
		fillRect(g, 6, 2, screenWidth - 12, 2);
		
		// softFade draws four more narrowing highlight rows and returns; without it two shorter
		// rows finish the edge.
		if(softFade)
		{
			fillRect(g, 7, 4, screenWidth - 14, 2);
			fillRect(g, 8, 6, screenWidth - 16, 1);
			fillRect(g, 10, 7, screenWidth - 20, 1);
			fillRect(g, 14, 8, screenWidth - 28, 1);
			return;
		}
		fillRect(g, 7, 4, screenWidth - 14, 1);
		fillRect(g, 9, 5, screenWidth - 18, 1);
	}


	private static int getLayoutIndex(boolean scoringEnabled, boolean dialogChanged)
	{
		if(dialogChanged)
		{
			return scoringEnabled ? 4 : 5;
		}
		else
		{
			return scoringEnabled ? 2 : 3;
		}
	}
	
	private void loadSplashImage()
	{
		switch(splashIndex)
		{
		case 0:
			splashImage = loadImage(resourcePath("/splash-thq.png"));
			break;
		case 1:
			splashImage = loadImage(resourcePath("/splash-uni.png"));
			break;
		case 2:
			splashImage = loadImage(resourcePath("/splash-licensor.png"));
			break;
		case 3:
			// This splash is loaded by its plain path, without resourcePath.
			splashImage = loadImage("/splash-game.png");
			break;
		}
		
		// splashTimer records when the current splash was loaded.
		splashTimer = clock.getTime();
	}
	
	private void releaseSplashImage()
	{
		switch(splashIndex)
		{
		case 0:
			splashImage = null;
			break;
		case 1:
			splashImage = null;
			break;
		case 2:
			splashImage = null;
			break;
		case 3:
			splashImage = null;
			break;
		}
	}

	
	protected void pauseApp()
	{
		// Synchronize with startApp
		synchronized(mutex)
		{
			pause();
		}
	}


	static final void syncLock()
	{
		// Holds no state; entering the empty block only waits until any startApp, pauseApp or
		// destroyApp holding mutex has finished.
		synchronized(mutex)
		{
		}
	}


	static final void syncPause()
	{
		synchronized(mutex)
		{
			pause();
		}
	}
}
