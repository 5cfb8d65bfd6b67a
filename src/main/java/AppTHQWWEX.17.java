import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {

  private static Graphics graphics;
  private static int screenWidth;
  private static int screenHeight;
  private static int[] stateValues = new int[72];
  private static final int[] slots = new int[16];
  private static final int[] actionData = new int[309];
  private static int[] lookupTable = new int[129];
  private static byte[] resourceData;
  private static boolean paused;
  private static byte[][] resourceBlocks;
  private static char[] charBuffer;
  private static String messageText;
  private static String[] texts;
  private static int frameCounter;
  private static int clockTime;
  private static Transform transform;
  private static Graphics3D graphics3d;
  private static Appearance appearance;
  private static Texture2D playerTexture;
  private static Texture2D opponentTexture;
  private static AnimationController[] animControllers;
  private static Mesh effectMesh;
  static int gameTick;
  private static int direction;
  static FighterAi player;
  private static FighterAi opponent;
  private static boolean active;
  private static boolean enabled;
  private static boolean ready;
  private static int attackModeFlag;
  private static int attackMode;
  private static int playerMeterPulse;
  private static int opponentMeterPulse;
  private static int[] barFlash;
  private static int timedValue;
  private static int timedValueStart;
  private static boolean dirty;
  static AppTHQWWEX instance;

  private static void drawUnit(FighterAi ai) {
    if (!ai.visible) {
      return;
    }

    transform.setIdentity();

    Mesh myMesh = (Mesh) animControllers[ai.animId].getUserObject();
    AnimationController myAnimController = animControllers[ai.animId];
    setActiveAnimation(myMesh, myAnimController);
    int animLength = myAnimController.getActiveIntervalEnd();
    // map the elapsed animation time onto the controller's frame range
    int position = (ai.animTime * animLength >> 8) / max(1, ai.animDuration * 36 / 1000);
    if (ai.looping) {
      position %= animLength;
    } else {
      if (position >= animLength) {
        position = animLength - 1;
      }
    }
    // Java's % keeps the sign of the dividend, so a negative looping position is counted back from
    // the end of the interval instead.
    if (position < 0) {
      position = animLength + position;
    }
    int endFrame = min(animLength - 1, position);
    // Animations 1, 13 and 15 always show their last frame, whatever the elapsed time.
    switch (ai.animId) {
      case 1:
      case 13:
      case 15:
        endFrame = animLength - 1;
        break;
      default:
        break;
    }
    ((Object3D) myMesh).animate(endFrame);
    // Game units are scaled into world space, and the axes are swapped: ai.z drives the 3D y axis
    // and ai.y drives the z axis.
    transform.postTranslate(ai.x * 7.7e-05F, ai.z * 7.7e-05F, ai.y * 7.7e-05F);
    // Angles use 512 units per full turn, so angle 128 is 90 degrees and gives a rotation of 0.
    transform.postRotate(90 - (ai.angle * 360 >> 9), 0.0F, 1.0F, 0.0F);
    appearance.setTexture(0, ai.isPlayer ? playerTexture : opponentTexture);
    graphics3d.render(myMesh, transform);
    // Status flag 4 layers an effect mesh over the body, using the same transform. Body animations
    // with no entry below draw no effect.
    if (ai.hasStatusFlag(4)) {
      int effectAnimID = -1;
      switch (ai.animId) {
        case 0:
        case 2:
          effectAnimID = 11;
          break;
        case 5:
          effectAnimID = 12;
          break;
        case 6:
          effectAnimID = 7;
          break;
        case 7:
          effectAnimID = 14;
          break;
        case 24:
        case 37:
          effectAnimID = 2;
          break;
        case 25:
        case 38:
          effectAnimID = 3;
          break;
        case 39:
          effectAnimID = 4;
          break;
        case 68:
          effectAnimID = 8;
          break;
        case 69:
          effectAnimID = 9;
          break;
        default:
          break;
      }
      if (effectAnimID != -1) {
        AnimationController effectAnim =
            (AnimationController) ((Object3D) effectMesh).find(effectAnimID);
        setActiveAnimation(effectMesh, effectAnim);
        ((Object3D) effectMesh).animate(min(effectAnim.getActiveIntervalEnd() - 1, endFrame));
        graphics3d.render(effectMesh, transform);
      }
    }
  }

  static void setAttackMode(int mode) {
    attackMode = mode;
    // The flag marks that a new mode is pending.
    attackModeFlag = 1;
  }

  private static void drawFacingSprite(int monid, int face, int facing) {
    Graphics g = graphics;
    {
      drawFrame(g, 36, monid, face);
    }
    int halfWidth = (facing * 50 / 1000);
    saveClip(g);
    int fk = direction;
    {
      int x0 = 0;
      int y0 = 0;
      switch (fk) {
        case 0:
        case 2:
          x0 = -25 + (fk == 0 ? -halfWidth : halfWidth);
          y0 = -25;
          break;
        case 1:
        case 3:
          x0 = -25;
          y0 = -25 + (fk == 1 ? -halfWidth : halfWidth);
          break;
        default:
          break;
      }
      setClipRect(g, monid + x0, face + y0, 50, 50);
    }
    drawFrame(g, 37, monid, face);
    int cost = cos(fk << 7) >> 8;
    int sint = sin(fk << 7) >> 8;
    int w = 50;
    int h = 50;
    int fpm = abs(sin(facing >> 2) >> 8);
    fpm = 256 - ((256 - fpm) * (256 - fpm) >> 8);
    switch (fk) {
      case 0:
      case 2:
        h = max(6, fpm * 50 >> 8);
        break;
      case 1:
      case 3:
        w = max(6, fpm * 50 >> 8);
        break;
      default:
        break;
    }
    setClipRect(g, monid - (w >> 1), face - (h >> 1), w, h);
    drawSprite(
        g,
        38, monid - ((cost * halfWidth >> 8) - (cost * 50 >> 9)) - (fk == 0 ? 1 : fk == 2 ? -1 : 0),
        face - ((sint * halfWidth >> 8) - (sint * 50 >> 9)) - (fk == 1 ? 1 : fk == 3 ? -1 : 0),
        fk
    );
    restoreClip(g);
  }

  private static void drawMeter(
      Graphics g, int x, int y, final int width, int damage, final boolean side, final boolean drawshadow
  ) {
    final int segments = width / 20 + 1;
    final boolean drawpulse = damage > 999;
    int pulsePos = 0;
    int combo = -1;
    int drawwidth2 = 0;
    if (drawpulse) {
      // Any damage above 999 shows a sweeping pulse instead of a level. It moves one position
      // every 2 frames over segments*4 positions, so it spends three quarters of the cycle past
      // the end. It starts at -1 so it enters from the edge.
      pulsePos = (frameCounter >> 1) % (segments << 2) - 1;
    } else {
      if (side) {
        // The pulse state is -1 when idle. It starts when shownPower lags power, walks one segment
        // every 2 frames, and on passing the last segment syncs shownPower and goes idle again.
        if (playerMeterPulse == -1) {
          if (player.shownPower < player.power) {
            playerMeterPulse = 0;
          }
        } else if (playerMeterPulse > segments) {
          player.shownPower = player.power;
          playerMeterPulse = -1;
        } else if (frameCounter % 2 == 0) {
          playerMeterPulse++;
        }
        combo = playerMeterPulse;
        drawwidth2 = player.power << 4;
      } else {
        if (opponentMeterPulse == -1) {
          if (opponent.shownPower < opponent.power) {
            opponentMeterPulse = 0;
          }
        } else if (opponentMeterPulse > segments) {
          opponent.shownPower = opponent.power;
          opponentMeterPulse = -1;
        } else if (frameCounter % 2 == 0) {
          opponentMeterPulse++;
        }
        combo = opponentMeterPulse;
        drawwidth2 = opponent.power << 4;
      }
    }
    int drawWidth = damage << 4;
    // width must be at least 20. Otherwise segments - 1 is zero. Values from 0 to 1000 are scaled
    // by 16 to match step. Example: width 100 gives 6 segments and a step of 3200; damage 500
    // gives 8000, which lights segments 0 to 2.
    int step = 16000 / (segments - 1);
    int threshold2 = -step;
    for (int j = 0; j < segments; j++) {
      threshold2 += step;
      int meterSprIndex;
      if (drawpulse && j >= pulsePos - 1 && j <= pulsePos + 1) {
        meterSprIndex = j == pulsePos ? 4 : 3;
      } else if (drawWidth != 0 && drawWidth >= threshold2) {
        meterSprIndex = 2;
      } else {
        meterSprIndex = 0;
      }
      if (drawwidth2 > threshold2) {
        if (threshold2 >= drawWidth && (j <= combo || combo == -1)) {
          meterSprIndex = 3;
        }
        if (combo == j) {
          meterSprIndex = 3;
        }
      }
      drawSprite(g, 41, x, y, meterSprIndex);
      // drawshadow draws the segments leftward from x.
      x += drawshadow ? -20 : 20;
    }
  }

  private static void drawUnitBars(
      Graphics g, int x, int y, int width,
      boolean health, FighterAi ri, int flags
  ) {
    int index;
    int shown;
    int flashFrom;
    int flashTo;
    if (health) {
      index = ri.isPlayer ? (0) : (2);
      int monidh = ri.health - ri.reserve;
      if (ri.reserve < ri.health) {
        // While health is above reserve, reserve climbs by a quarter of the gap, at least 1 and at
        // most 99 per call. Example: a gap of 200 moves it by 50.
        ri.reserve += signum(monidh) * clamp(abs(monidh) >> 2, 1, 99);
      } else if (ri.reserve > ri.health && barFlash[index] == 0) {
        barFlash[index] = 6;
      }
      if (barFlash[index] > 0) {
        barFlash[index]--;
        if (barFlash[index] == 0) {
          ri.reserve = ri.health;
        }
        shown = ri.health;
      } else {
        shown = ri.reserve;
      }
      flashFrom = ri.reserve;
      flashTo = ri.health;
    } else {
      index = ri.isPlayer ? (1) : (3);
      int monidh = ri.morale - ri.stamina;
      if (ri.stamina < ri.morale) {
        ri.stamina += signum(monidh) * clamp(abs(monidh) >> 2, 1, 99);
      } else if (ri.stamina > ri.morale && barFlash[index] == 0) {
        barFlash[index] = 6;
      }
      if (barFlash[index] > 0) {
        barFlash[index]--;
        if (barFlash[index] == 0) {
          ri.stamina = ri.morale;
        }
        shown = ri.morale;
      } else {
        // With status flag 32, the flash retriggers every 64 ticks even without a drop.
        if (ri.hasStatusFlag(32) && gameTick % 64 < 2) {
          barFlash[index] = 6;
        }
        shown = ri.stamina;
      }
      if (ri.hasStatusFlag(32)) {
        flashTo = ri.morale;
        // Under flag 32 the flash spans from morale up to full, rather than from the old stamina.
        flashFrom = 1000;
      } else {
        flashTo = ri.morale;
        flashFrom = ri.stamina;
      }
    }
    saveClip(g);
    // Bit 0 of flags mirrors the bar so that it fills from the right edge. The remaining bits are
    // a frame offset for the fill sprites.
    boolean mirrored = (flags & 1) != 0;
    int face = flags & (~1);
    g.setColor(0);
    fillRectIfVisible(g, x + 30, y, width - 60, 9);
    drawSprite(g, 39, x, y, mirrored ? 3 : 0);
    drawSprite(g, 39, x + width - 30, y, mirrored ? 2 : 1);
    // Bar values run from 0 to 1000 across width - 2 pixels.
    int draw2 = (width - 2) * shown / 1000;
    setClipRect(g, x + (mirrored ? width - draw2 - 1 : 1), y + 1, draw2, 6);
    drawSprite(g, 40, x + 1, y + 1, mirrored ? face + 5 : face);
    int fillColor = face == 0 ? 15020568 : 16562727;
    int shineColor = face == 0 ? 16020778 : 16638589;
    int filly = y + 1;
    int shineY = y + 6;
    g.setColor(fillColor);
    fillRectIfVisible(g, x + 61 + 1, filly, width - 122 - 2, 5);
    g.setColor(shineColor);
    fillRectIfVisible(g, x + 61 + 1, shineY, width - 122 - 2, 1);
    drawSprite(g, 40, x + width - 61 - 1, filly, mirrored ? face + 4 : face + 1);
    restoreClip(g);
    if (barFlash[index] > 0) {
      int drawwidth2 = (width - 2) * flashFrom / 1000;
      int monx = drawwidth2 - (width - 2) * flashTo / 1000;
      // The flash strength is 500*barFlash/6 clamped to 255. Flash 6 to 4 give full strength, 3
      // gives 250 and 1 gives 83, so it fades over the last frames.
      g.setColor(mixRgb(0,
          (ri.hasStatusFlag(32) && !health) ? 8268348 : 16777215,
          clamp(500 * barFlash[index] / 6, 0, 255)
      ));
      int flashX = x + (mirrored ? width - drawwidth2 - 1 : drawwidth2 + 1 - monx);
      if (mirrored) {
        // These adjustments keep the flash strip inside the bar's end caps, 6 pixels from the
        // edge.
        int overflow = flashX - (x + 6);
        if (overflow < 0) {
          flashX -= overflow;
          monx = clamp(monx + overflow, 0, 99999);
        }
      } else {
        int overflow = width - 6 - (flashX + monx - 2);
        if (overflow < 0) {
          monx = clamp(monx + overflow, 0, 99999);
        }
      }
      fillRectIfVisible(g, flashX, filly, monx, 6);
    }
  }

  private static void drawLine(
      Graphics g, int x0, int y0, int vector, int height, int facing, int warp
  ) {
    // Below 2 only frame 23 shows, and from 512 up only frame 24. Between them the warp is
    // recentred to -254..255, and frame 24 is revealed through clip strips traced along the line.
    if (warp < 2) {
      drawFrame(g, 23, x0, y0);
      return;
    }
    if (warp >= 256 << 1) {
      drawFrame(g, 24, x0, y0);
      return;
    }
    warp -= 256;
    int sint = (sinPhase(warp, 36));
    int cost = (sinMul(warp, 36));
    int heightReal = (sinMul(warp, 30));
    saveClip(g);
    drawFrame(g, 23, x0, y0);
    // The step is the x advance per row in 12-bit fixed point. The loop below does not run when
    // cost is 0, so the 1 only guards the division.
    int step = (sint << 12) / (cost == 0 ? 1 : abs(cost));
    int inc = signum(cost);
    int x1 = (x0 << 12);
    int run = abs(heightReal);
    x1 += run * step;
    int yp = (y0 + run * inc);
    int xpp = (x1 - step) >> 12;
    int remaining = abs(heightReal - cost);
    // reveal the second frame strip by strip along the line
    while (remaining-- >= 0 && cost != 0) {
      // Rows that stay on the same pixel column are merged into one strip, so frame 24 is drawn
      // once per column change rather than once per row.
      if (remaining >= 0 && (x1 >> 12) == xpp) {
        run++;
      } else {
        int xp = x1 >> 12;
        if (warp < -(256 >> 1)) {
          setClipRect(g, 0, yp, max(xp, xpp), run + 1);
        } else if (cost < 0) {
          setClipRect(g, 0, yp, min(xp, xpp), run + 1);
        } else {
          if (warp < 256 >> 1) {
            setClipRect(g, min(xpp, xp), yp - run, GameData.viewWidth, run + 1);
          } else {
            setClipRect(g, max(xpp, xp), yp - run, GameData.viewWidth, run + 1);
          }
        }
        xpp = xp;
        drawFrame(g, 24, x0, y0);
        run = 0;
      }
      x1 += step;
      yp += inc;
    }
    if (warp >= -(256 >> 1)) {
      if (warp < 0) {
        setClipRect(g, 0, 0, GameData.viewWidth, cost + y0);
        drawFrame(g, 24, x0, y0);
      } else if (warp < 256 >> 1) {
        setClipRect(g, 0, 0, GameData.viewWidth, y0);
        drawFrame(g, 24, x0, y0);
      } else {
        setClipRect(g, 0, y0 + cost, GameData.viewWidth, 78);
        drawFrame(g, 24, x0, y0);
        setClipRect(g, 0, 0, GameData.viewWidth, y0);
        drawFrame(g, 24, x0, y0);
      }
    }
    restoreClip(g);
    g.setColor(0);
    {
      g.drawLine((x0), (y0), (x0 + sint), (y0 + cost));
    }
  }

  private static void drawGrid(int x0, int y0, int base, int height, boolean flag) {
    Graphics g = graphics;
    {
      // This gives between 1 and 25 bands, with amount + 1 bands drawn in all. Each band is one
      // pixel taller than the spacing so that no gaps show. Example: height 100 gives 25 bands
      // placed every 100/26 pixels, each 5 pixels tall.
      int amount = max(1, min(height >> 1, 25));
      int size = height / amount + 1;
      for (int i = 0; i <= amount; i++) {
        int t = base + (height * i) / (amount + 1);
        int rgb = blendColor(
            x0, amount - i,
            y0, i);
        g.setColor(rgb);
        {
          fillRectIfVisible(g, (0), t, screenWidth, size);
        }
      }
      // flag also fills the area above with x0 and the area below with y0.
      if (flag) {
        int argb = x0;
        g.setColor(argb);
        {
          fillRectIfVisible(g, 0, 0, screenWidth, base);
        }
        argb = y0;
        g.setColor(argb);
        {
          fillRectIfVisible(g, 0, base + height, screenWidth, screenHeight - (base + height));
        }
      }
    }
  }

  private static void fillBackground(int argb) {
    Graphics g = graphics;
    {
      final int offset = 2;
      g.setColor(argb);
      {
        // These two overlapping rectangles leave the 2x2 corners unpainted, which gives the fill
        // notched corners.
        fillRectIfVisible(g, 0, (offset), screenWidth, screenHeight - (offset << 1));
      }
      {
        fillRectIfVisible(g, (offset), (0), (screenWidth - (offset << 1)), screenHeight);
      }
    }
  }

  private static void drawArrow(int key, boolean pressed) {
    int spriteId = -1;
    switch (key) {
      case 1:
        spriteId = 0;
        break;
      case 2:
        spriteId = 3;
        break;
      case 4:
        spriteId = 1;
        break;
      case 8:
        spriteId = 2;
        break;
      default:
        break;
    }
    drawSprite(
        graphics,
        spriteId, screenWidth >> 1, screenHeight >> 1,
        0
    );
  }

  private static void drawSideArrow(int key, boolean pressed, int x0, int y0) {
    int spriteId = -1;
    switch (key) {
      case 2:
        spriteId = 5;
        break;
      case 8:
        spriteId = 4;
        break;
      default:
        break;
    }
    drawSprite(
        graphics,
        spriteId,
        x0, y0,
        1
    );
  }

  private static void drawArrowPressed(int key, boolean pressed) {
    int spriteId = -1;
    switch (key) {
      case 1:
        spriteId = 6;
        break;
      case 2:
        spriteId = 9;
        break;
      case 4:
        spriteId = 7;
        break;
      case 8:
        spriteId = 8;
        break;
      default:
        break;
    }
    drawSprite(
        graphics,
        spriteId, screenWidth >> 1, screenHeight >> 1,
        0
    );
  }

  public static void refresh() {
    updateState();
  }

  private static void setTimedValue(int v) {
    // clockTime is stored with the value so its age can be measured later.
    timedValue = v;
    timedValueStart = clockTime;
  }

  private static void drawTopBar(boolean flag) {
    Graphics g = graphics;
    final int spacing = 24;
    {
      drawSprite(g, 62, 0, 0, flag ? 2 : 0);
      {
        // Example: screenWidth 240 gives 1 + 192/24 = 9 middle tiles, at x 24 to 216. The right
        // cap is then drawn at 216.
        int count = 1
            + (screenWidth - ((spacing) << 1)) / (spacing);
        for (int i = 0; i < count; i++) {
          drawSprite(g, 63, (i + 1) * (spacing),
              0, flag ? 1 : 0
          );
        }
      }
      drawSprite(
          g, 62, (screenWidth - spacing), (0),
          flag ? 3 : 1
      );
    }
  }

  private static void drawWindowFrame(boolean flag, boolean vertical, int id) {
    Graphics g = graphics;
    int cornerHeight, cornerId, sideId, edgeHeight, edgeId, fillId;
    // Ids 0 and 3 use the 41-pixel frame set, with 3 choosing alternate sprites. All other ids use
    // the 38-pixel set.
    if (id != 0 && id != 3) {
      cornerHeight = 38;
      cornerId = 60;
      sideId = 61;
      edgeHeight = 38;
      edgeId = 58;
      fillId = 59;
    } else {
      cornerHeight = 41;
      cornerId = id == 3 ? 48 : 56;
      sideId = id == 3 ? 49 : 57;
      edgeHeight = 41;
      edgeId = id == 3 ? 46 : 54;
      fillId = id == 3 ? 47 : 55;
    }
    if (vertical) {
      saveClip(g);
      // Each corner sprite is split at half its height so that the side tiles can be drawn between
      // its top and bottom.
      setClipRect(g, 0, 0, 24, (cornerHeight >> 1) - 1);
      drawSprite(g, cornerId, 0, 0, flag ? 2 : 0);
      restoreClip(g);
      int size = screenHeight - cornerHeight;
      int endY = size + (cornerHeight >> 1);
      saveClip(g);
      setClipRect(g, 0, (cornerHeight >> 1) - 1, 24, endY - (cornerHeight >> 1));
      drawSprite(g, sideId, 0, (cornerHeight >> 1) - 1, flag ? 2 : 0);
      drawSprite(g, sideId, 0, (cornerHeight >> 1) - 1 + 24, flag ? 2 : 0);
      restoreClip(g);
      saveClip(g);
      setClipRect(g, 0, endY - 1, 24, (cornerHeight >> 1) + 2);
      drawSprite(g, cornerId, 0, size, flag ? 2 : 0);
      restoreClip(g);
      int count = countTiles(screenWidth - (24 << 1), 24);
      saveClip(g);
      setClipRect(g, 0, 0, screenWidth, edgeHeight >> 1);
      for (int i = 0; i < count; i++) {
        drawSprite(g, edgeId, 24 + i * 24, 0, flag ? 1 : 0);
      }
      restoreClip(g);
      int edgeY = screenHeight - edgeHeight;
      int edgeEnd = edgeY + (edgeHeight >> 1);
      saveClip(g);
      setClipRect(g, 0, edgeHeight >> 1, screenWidth, edgeEnd - (edgeHeight >> 1));
      for (int j = 0; j < 2; j++) {
        for (int i = 0; i < count; i++) {
          drawSprite(g, fillId, 24 + i * 24, (edgeHeight >> 1) + j * 24, flag ? 1 : 0);
        }
      }
      restoreClip(g);
      saveClip(g);
      setClipRect(g, 0, edgeEnd, screenWidth, (edgeHeight >> 1) + 1);
      for (int i = 0; i < count; i++) {
        drawSprite(g, edgeId, 24 + i * 24, edgeY, flag ? 1 : 0);
      }
      restoreClip(g);
      saveClip(g);
      setClipRect(g, screenWidth - 24, 0, 24, (cornerHeight >> 1) - 1);
      drawSprite(g, cornerId, screenWidth - 24, 0, flag ? 3 : 1);
      restoreClip(g);
      saveClip(g);
      setClipRect(g, screenWidth - 24, (cornerHeight >> 1) - 1, 24, endY - (cornerHeight >> 1));
      drawSprite(g, sideId, screenWidth - 24, (cornerHeight >> 1) - 1, flag ? 3 : 1);
      drawSprite(g, sideId, screenWidth - 24, (cornerHeight >> 1) - 1 + 24, flag ? 3 : 1);
      restoreClip(g);
      saveClip(g);
      setClipRect(g, screenWidth - 24, endY - 1, 24, (cornerHeight >> 1) + 2);
      drawSprite(g, cornerId, screenWidth - 24, size, flag ? 3 : 1);
      restoreClip(g);
      return;
    }
    int edgeFrame = 0;
    int edgeFrames = getFrameCount(edgeId);
    // The highlighted frames are used only when the sprite has them. Otherwise it falls back to
    // the normal frames.
    if (flag && edgeFrames > 1) {
      edgeFrame = 1;
    }
    int count = countTiles(screenWidth - (24 << 1), 24);
    int tileX = 24;
    for (int i = 0; i < count; i++) {
      drawSprite(g, edgeId, tileX, 0, edgeFrame);
      tileX += 24;
    }
    int cornerFrames = getFrameCount(cornerId);
    int leftFrame;
    if (flag && cornerFrames > 2) {
      leftFrame = 2;
    } else {
      leftFrame = 0;
    }
    drawSprite(g, cornerId, 0, 0, leftFrame);
    int rightFrame;
    if (flag && cornerFrames > 3) {
      rightFrame = 3;
    } else {
      rightFrame = 1;
    }
    drawSprite(g, cornerId, screenWidth - 24, 0, rightFrame);
  }

  private static int countTiles(int span, int tile2px) {
    // This rounds up to whole 24-pixel tiles. Example: a span of 192 gives 8 and 200 gives 9.
    int count = (span + 24 - 1) / 24;
    return count;
  }

  private static void drawLabels(boolean side) {
    int pad = 0;
    String titlestr = null, labelstr = null;
    titlestr = getTitleText();
    labelstr = getLabelText();
    // The title is anchored at panelX, and the label is right-aligned to panelX + panelWidth. Each
    // is as wide as its text plus the margin difference.
    if (titlestr != null) {
      pad = textWidth(0, (Object) titlestr) + (GameData.marginRight
          - GameData.marginLeft);
      drawPanel(false, packRect(GameData.panelX, GameData.panelY, pad, GameData.panelHeight), titlestr);
    }
    if (labelstr != null) {
      pad = textWidth(0, (Object) labelstr) + (GameData.marginRight
          - GameData.marginLeft);
      drawPanel(false, packRect(GameData.panelX + GameData.panelWidth
          - pad, GameData.panelY, pad, GameData.panelHeight), labelstr);
    }
  }

  private static boolean drawPanel(boolean flag, long rect, String s) {
    int face = 0;
    if (flag) {
      face = panelTextOffset(true, flag);
    }
    applyRect(rect, 0, 0);
    Graphics g = graphics;
    {
      final int scale = 24;
      int h = 41 - screenHeight;
      {
        saveClip(g);
        {
          setClipRect(g, 0, 0, screenWidth, screenHeight - h);
          drawSprite(g, 56, 0, 0, 0);
        }
        restoreClip(g);
      }
      {
        saveClip(g);
        {
          setClipRect(g, 0, screenHeight - h, screenWidth, h);
          drawSprite(g, 56, 0, -h, 0);
        }
        restoreClip(g);
      }
      {
        int w = (screenWidth - scale) / scale;
        {
          saveClip(g);
          {
            setClipRect(g, 0, 0, screenWidth - scale, screenHeight - h);
            for (int i = 0; i < w; i++) {
              drawSprite(g, 54, scale + i * scale, 0, 0);
            }
          }
          restoreClip(g);
        }
        {
          saveClip(g);
          {
            setClipRect(g, 0, screenHeight - h, screenWidth - scale, h);
            for (int i = 0; i < w; i++) {
              drawSprite(g, 54, scale + i * scale, -h, 0);
            }
          }
          restoreClip(g);
        }
      }
      {
        saveClip(g);
        {
          setClipRect(g, 0, 0, screenWidth, screenHeight - h);
          drawSprite(g, 56, screenWidth - scale, 0, 1);
        }
        restoreClip(g);
      }
      {
        saveClip(g);
        {
          setClipRect(g, 0, screenHeight - h, screenWidth, h);
          drawSprite(g, 56, screenWidth - scale, -h, 1);
        }
        restoreClip(g);
      }
      drawAlignedString(face, s, 3);
    }
    resetClip();
    // This method always returns false.
    return false;
  }

}
