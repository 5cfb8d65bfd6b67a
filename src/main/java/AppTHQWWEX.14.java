import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {
   static AppTHQWWEX instance;
   private static Object lock = new Object();
   private static Graphics graphics;
   private static int screenWidth;
   private static int screenHeight;
   private static int[] angleTable = new int[72];
   private static final int[] eventQueue2 = new int[16];
   protected static final Object[] loadedData = new Object[38];
   private static final int[] stringOffsets = new int[309];
   private static int[] frameTable = new int[129];
   private static byte[] readBuffer;
   private static byte[][] alphaData;
   private static short[] eventQueue;
   private static short[] faceIndices;
   private static int frameTimer;
   private static final Clock clock;
   private static int currentScreen;
   private static boolean soundOn;
   private static boolean optionEnabled;
   private static boolean refreshPending;
   private static int randomSeed;
   private static boolean interrupted;
   private static Transform transform;
   private static World world;
   private static Background background;
   private static Camera camera;
   private static boolean sceneLoaded;
   private static boolean demoModeEnabled;
   static int cinematicMode;
   static int elapsedTime;
   static int[] coordA;
   static int[] coordB;
   private static int[] coordC;
   static FighterAi playerUnit;
   private static FighterAi cpuUnit;
   private static boolean roundOver;
   private static boolean driftAllowed;
   private static boolean inputLocked;
   private static int phase;
   private static boolean introSkipped;
   private static int[] eventCache;
   private static int[] eventSerial;
   private static byte[] scratchBytes;
   private static int[] eventStart;
   private static byte[] byteTable;
   private static int[] eventParam1;
   private static int[] eventParam2;
   private static int[] eventParam3;
   private static int[] eventParam4;
   private static int[] eventProgress;
   private static String[] stringTable;
   private static int freeSlot;
   private static int maxActiveSlot;
   private static int nextSerial;
   private static int choiceIndex;
   private static Clock musicMain;
   private static Clock musicAux;
   private static int viewM02;
   private static int viewM12;
   private static int viewM22;
   private static int viewM00;
   private static int viewM10;
   private static int viewM20;
   private static int viewM01;
   private static int viewM11;
   private static int viewM21;
   private static int focalLength;
   private static int animTick;
   private static int projM00;
   private static int projM10;
   private static int projM20;
   private static int projOffsetX;
   private static int projM01;
   private static int projM11;
   private static int projM21;
   private static int projOffsetY;
   private static int projM02;
   private static int projM12;
   private static int projM22;
   private static int projOffsetZ;
   private static int currentStage;
   private static int camX;
   private static int camY;
   private static int camZ;
   private static int targetX;
   private static int targetY;
   private static int targetZ;
   private static int camAngle;
   private static int[] introParams;
   private static float[] matrixBuffer;
   private static int scrollTarget;
   private static int scrollBase;
   private static int cameraDistance3;
   private static int projectedX;
   private static int projectedY;
   private static boolean keyLeft;

   // Returns the serial number of the new event, or -1 when every slot is taken.
   private static int allocEvent(byte type, byte layers, int param1, int param2, int param3, int param4, int unused) {
      int slot;
      // Scans from the free-slot hint rather than slot 0. This is valid because finishEvent lowers
      // the hint whenever it frees a slot below it.
      for(slot = freeSlot; slot < 59; ++slot) {
         if (scratchBytes[slot] == 0) {
            freeSlot = slot + 1;
            break;
         }
      }

      if (slot < 59) {
         if (slot > maxActiveSlot) {
            maxActiveSlot = slot;
         }

         // Serials keep rising, so a stale serial for a slot that was later reused does not match
         // in findEventSlot.
         eventSerial[slot] = nextSerial++;
         scratchBytes[slot] = type;
         byteTable[slot] = layers;
         eventStart[slot] = eventDuration(type);
         eventParam1[slot] = param1;
         eventParam2[slot] = param2;
         eventParam3[slot] = param3;
         eventParam4[slot] = param4;
         eventProgress[slot] = 0;
         return eventSerial[slot];
      } else {
         return -1;
      }
   }

   /**
    * Matches only live slots. A negative serial, such as the -1 from a failed allocEvent, returns
    * -1.
    */
   private static int findEventSlot(int serial) {
      if (serial >= 0) {
         for(int slot = 58; slot >= 0; --slot) {
            if (scratchBytes[slot] != 0 && eventSerial[slot] == serial) {
               return slot;
            }
         }
      }

      return -1;
   }

   private static void finishEvent(int slot) {
      switch(scratchBytes[slot]) {
      case 1:
         (eventParam3[slot] == 1 ? playerUnit : cpuUnit).applyHit(eventParam2[slot]);
         break;
      case 2:
         (eventParam3[slot] == 1 ? playerUnit : cpuUnit).applyAttack(eventParam2[slot], eventParam4[slot]);
         break;
      case 62:
         randomBelow(20);
         break;
      case 66:
         // Only type-66 events with param3 28 switch to cinematic mode and drop queued keys.
         if (eventParam3[slot] >= 0 && eventParam3[slot] == 28) {
            cinematicMode = 1;
            clearKeyQueue();
         }

         // Releases the string this event displayed; eventParam1 indexes stringTable.
         stringTable[eventParam1[slot]] = null;
         break;
      default:
         break;
      }

      // The slot is freed only after the type-specific effect above has read its parameters.
      scratchBytes[slot] = 0;
      // Keeps freeSlot at or below the lowest free slot, so allocEvent never skips a hole.
      if (slot < freeSlot) {
         freeSlot = slot;
      }

      // When the highest live slot is freed, the bound moves down to the next live slot. It
      // becomes -1 when none are left, so updateEvents visits nothing.
      if (slot == maxActiveSlot) {
         while (--slot >= 0 && scratchBytes[slot] == 0) {
         }

         maxActiveSlot = slot;
      }

   }

   /**
    * Despite the name, this returns the current time on the clock a type runs on: elapsedTime,
    * clock or musicMain. The start stamp in allocEvent and the progress reading in updateEvents
    * must use the same clock, or progress jumps.
    */
   private static int eventDuration(int type) {
      switch(type) {
      case 1:
      case 2:
         return elapsedTime;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 62:
      case 63:
      case 64:
         return clock.now();
      default:
         return musicMain.now();
      }
   }

   private static void updateEvents(int layerMask) {
      for(int slot = 0; slot <= maxActiveSlot; ++slot) {
         byte type;
         if ((type = scratchBytes[slot]) != 0) {
            int duration;
            switch(type) {
            case 1:
            case 2:
               duration = eventParam1[slot];
               break;
            case 3:
            case 7:
               duration = eventParam3[slot];
               break;
            case 4:
            case 6:
               duration = eventParam2[slot];
               break;
            case 5:
            case 8:
               duration = eventParam2[slot] + eventProgress[slot];
               break;
            case 9:
            case 10:
               duration = eventParam2[slot];
               break;
            case 62:
               duration = eventProgress[slot];
               break;
            case 63:
               duration = 2000;
               break;
            case 64:
               duration = 1200;
               break;
            case 65:
               duration = eventParam2[slot];
               break;
            case 66:
               duration = eventParam2[slot];
               break;
            case 67:
               duration = 200;
               break;
            default:
               duration = -1;
               break;
            }

            int progress;
            if (duration <= 0) {
               progress = 0;
            } else if ((progress = (eventDuration(type) - eventStart[slot] << 10) / duration) >= 1024) {
               progress = 1024;
            }

            // Drawing is filtered by layer, but the finish check below runs for every live event.
            // A masked-out event still expires.
            if ((layerMask & byteTable[slot]) > 0) {
               switch(type) {
               case 63: {
                  Graphics g = graphics;
                  // Reseeds from the start time and slot so every frame redraws the same particle
                  // pattern, and so two bursts in different slots differ.
                  randomSeed = eventStart[slot] + (slot << 6);
                  int point = eventParam1[slot];
                  projectPoint(pointX(point) << 7, pointY(point) << 7, pointZ(point) << 7);
                  int baseX = projectedX;
                  int baseY = projectedY;
                  projectPoint((pointX(point) << 7) + (viewM01 << 4), (pointY(point) << 7) + (viewM21 << 4),
                        (pointZ(point) << 7) + (viewM11 << 4));
                  int dx = baseX - projectedX;
                  int dy = baseY - projectedY;
                  // Scale is the screen length of a short up vector at the burst point, so
                  // particles shrink with distance from the camera.
                  int scale = intSqrt(dx * dx + dy * dy) << 5 >> 1;
                  int originX = baseX << 10;
                  int originY = baseY << 10;
                  int angle = eventParam3[slot];
                  // Spread narrows from 1024 to 512 over the event.
                  int spread = clamp(1024 - (progress >> 1), 0, 1024);

                  for(int n = 0; n < 30; ++n) {
                     // Each particle lives for 1 to 3 times the event progress; a particle whose
                     // life reaches 1024 is skipped.
                     int life = progress * (1024 + nextRandom(2048)) >> 10;
                     int sprite = nextRandom(10) >= 5 ? eventParam4[slot] : eventProgress[slot];
                     if (life < 1024) {
                        // Direction is angle with a jitter of -17..+17.
                        int direction = angle - 17 + nextRandom(35);
                        int speed = 8192 + nextRandom(32768);
                        drawSprite(g, sprite + 13,
                              originX
                              + (((((sin(direction) >> 5) * spread >> 10) * speed >> 7) * progress >> 10) * scale >> 10)
                              >> 10,
                              originY
                              + (((((cos(direction) >> 5) * spread >> 10) * speed >> 7) * progress >> 10) * scale >> 10)
                              + ((32768 * (progress * progress >> 8) >> 10) * scale >> 10) >> 10, life * 5 >> 10);
                     } else {
                        // keep the random sequence in step with the two draws a drawn particle makes
                        randomSeed += 2;
                     }
                  }
                  break;
               }
               case 64:
                  if (currentScreen == -1) {
                  }
                  break;
               case 65: {
                  int stringId = eventParam1[slot];
                  Graphics g = graphics;
                  // Drawn only on screen 41 while choiceIndex is 1. startMusic sets it to 2 and
                  // stopMusic sets it to 0.
                  if (currentScreen == 41 && choiceIndex == 1) {
                     int offset = 0;
                     if (progress < 200) {
                        int distance;
                        // Quadratic slide in over the first 200. With screenHeight 320 and
                        // progress 100, distance is 160 and the offset is 160 * 160 / 320 = 80.
                        offset = (distance = (200 - progress) * screenHeight / 200) * distance / screenHeight;
                     } else if (progress > 824) {
                        int distance;
                        // Past 824 the distance is negative, and dividing by -screenHeight makes
                        // the offset negative, so the text slides out the opposite way.
                        offset = (distance = (824 - progress) * screenHeight / 200) * distance / -screenHeight;
                     }

                     int y = offset + GameData.baseY;
                     int style = stringId < 139 ? 1 : 0;
                     drawWrappedText(g, 0, y, screenWidth, screenHeight, getString(stringId), style, style, 17, false);
                  }
                  break;
               }
               case 66: {
                  int stringIndex = eventParam1[slot];
                  Graphics g = graphics;
                  int x;
                  // Held at x = 0 between 262 and 762. Outside that window the x offset is derived
                  // from screenWidth through sinMul.
                  if (262 < progress && progress < 762) {
                     x = 0;
                  } else if (progress <= 262) {
                     x = screenWidth - sinMul(interpolate(0, progress, 262, 0, 128), screenWidth);
                  } else {
                     x = -screenWidth + sinMul(interpolate(762, progress, 1024, 128, 256), screenWidth);
                  }

                  drawWrappedText(g, x, 0, screenWidth, screenHeight, stringTable[stringIndex], 0, 0, 3, false);
                  break;
               }
               case 67: {
                  int x = eventParam1[slot];
                  int y = eventParam2[slot];
                  int direction = eventParam3[slot];
                  switch(direction) {
                  case 0:
                     // Over the whole event the sprite moves up to 1024 / 15 = 68 pixels.
                     // Direction 0 moves right, 1 up, 2 left and 3 down.
                     x += progress / 15;
                     break;
                  case 1:
                     y -= progress / 15;
                     break;
                  case 2:
                     x -= progress / 15;
                     break;
                  case 3:
                     y += progress / 15;
                     break;
                  default:
                     break;
                  }

                  drawSprite(graphics, -1, x, y, direction);
                  break;
               }
               default:
                  break;
               }
            }

            if (progress >= 1024) {
               finishEvent(slot);
            }
         }
      }

   }

   private void startMusic() {
      musicMain.start();
      if (demoModeEnabled) {
         musicAux.start();
      }

      choiceIndex = 2;
      queueSound(1000);
   }

   private static void stopMusic() {
      musicMain.stop();
      if (demoModeEnabled) {
         musicAux.stop();
      }

      choiceIndex = 0;
   }

   private void updateScene() {
      initSound();
   }

   private static void resetFrameTimer() {
      frameTimer = 0;
   }

   /**
    * Linear map of value from [from, to] onto [low, high], clamped. For example interpolate(0,
    * 131, 262, 0, 128) = 64. The call divides by zero when from equals to.
    */
   private static int interpolate(int from, int value, int to, int low, int high) {
      return clamp(low + (high - low) * (value - from) / (to - from), low, high);
   }

   private static void updateSceneCamera(int blend) {
      // The stage-5 branch writes its goal into the array getStageParams returns before
      // applyCamera reads it.
      int[] target = getStageParams(currentStage);
      int progress = progressPercent();
      switch(currentStage) {
      case 0:
         introParams[2] -= progressPercent() * 100 >> 10;
         introParams[3] = 0;
         introParams[4] = 246;
         introParams[5] = -2;
         break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 10:
      case 19:
         introParams[3] = -10;
         introParams[4] = 291;
         introParams[5] = -2;
         if (stageTicks() > 100) {
            blend = 2;
            introParams[6] = 1024;
         }
         break;
      case 5: {
         int lift = 0;
         if (!playerUnit.hasStance(1) && playerUnit.y < 0 && abs(playerUnit.x) < 34816) {
            lift = (32768 - (-playerUnit.y - 47104)) / 100;
         }

         if (!cpuUnit.hasStance(1) && cpuUnit.y < 0 && abs(cpuUnit.x) < 34816) {
            lift = max(lift, (32768 - (-cpuUnit.y - 47104)) / 100);
         }

         lift += 100;
         target[0] = playerUnit.x * 7 / 850;
         target[2] = (max(playerUnit.y, cpuUnit.y) + max(35000, abs((playerUnit.x - cpuUnit.x) * cameraDistance3 >> 8))) * 7 / 1000
               + 500 * GameData.viewHeight / GameData.viewWidth;
         target[1] = (playerUnit.z + cpuUnit.z >> 1) * 7 / 1000 + 200 + abs(playerUnit.x - cpuUnit.x) / 500 + lift;
         // Damps vertical moves by keeping 200/256 of the difference from the current camera
         // height.
         target[1] += (camY - target[1]) * 200 >> 8;
         target[3] = (playerUnit.x + cpuUnit.x >> 1) * 7 / 1000;
         target[5] = (playerUnit.y + cpuUnit.y >> 1) * 7 / 1000;
         target[4] = (playerUnit.z + cpuUnit.z >> 1) * 7 / 1000 + 100;
         target[6] = 10240;
         projectPoint(playerUnit.x, playerUnit.y, playerUnit.z + 12000);
         int playerX = projectedX;
         int playerY = projectedY;
         projectPoint(cpuUnit.x, cpuUnit.y, cpuUnit.z + 12000);
         int cpuX = projectedX;
         int cpuY = projectedY;
         int previousDistance = cameraDistance3;
         // zoom out when a fighter leaves the inner 90% of the screen, zoom in when both are inside 85%
         if (isNear(playerX, playerY, GameData.viewWidth >> 1, GameData.viewHeight >> 1, GameData.viewWidth * 90 >> 8, GameData.viewHeight * 90 >> 8)
               && isNear(cpuX, cpuY, GameData.viewWidth >> 1, GameData.viewHeight >> 1, GameData.viewWidth * 90 >> 8, GameData.viewHeight * 90 >> 8)) {
            if (isNear(playerX, playerY, GameData.viewWidth >> 1, GameData.viewHeight >> 1, GameData.viewWidth * 85 >> 8, GameData.viewHeight * 85 >> 8)
                  && isNear(cpuX, cpuY, GameData.viewWidth >> 1, GameData.viewHeight >> 1, GameData.viewWidth * 85 >> 8, GameData.viewHeight * 85 >> 8)) {
               cameraDistance3 -= 4;
            }
         } else {
            cameraDistance3 += 4;
         }

         // A zoom step that would bring the scaled fighter separation under 35000 is undone, so
         // the camera stops closing in on fighters standing near each other.
         if (abs((playerUnit.x - cpuUnit.x) * cameraDistance3 >> 8) < 35000) {
            cameraDistance3 = previousDistance;
         }

         // The distance factor stays within 100..400 whatever the zoom steps did.
         cameraDistance3 = clamp(cameraDistance3, 100, 400);
         if (playerUnit.state == 89 || cpuUnit.state == 89) {
            // Swings the camera around the look point as the state-89 move plays out, lifting it
            // and easing blend up from 10.
            int remaining = 4096 - playerUnit.elapsedFraction(playerUnit.stateDuration);
            long rotated = rotateVector(packLong(target[0] - target[3], target[2] - target[5]),
                  fixedMul(140, 4096 - ((4096 - remaining) * (4096 - remaining) >> 12)));
            target[0] = (int)(rotated >> 32) + target[3];
            target[2] = (int)rotated + target[5];
            target[1] += fixedMul(130, remaining);
            blend = 10 + fixedMul(40, 4096 - remaining);
         }

         if (playerUnit.state == 61 || cpuUnit.state == 61 || playerUnit.state == 57 || cpuUnit.state == 57) {
            long rotated = rotateVector(packLong(target[0] - target[3], target[2] - target[5]), 30);
            target[0] = (int)(rotated >> 32) + target[3];
            target[2] = (int)rotated + target[5];
            target[1] += 50;
            blend = 30;
         }

         if (playerUnit.state == 41 || playerUnit.state == 40 || cpuUnit.state == 41 || cpuUnit.state == 40) {
            long rotated = rotateVector(packLong(target[0] - target[3], target[2] - target[5]), -30);
            target[0] = (int)(rotated >> 32) + target[3];
            target[2] = (int)rotated + target[5];
            target[1] -= 50;
            blend = 30;
         }
         break;
      }
      case 9: {
         if (!introSkipped && (phase == 2 || phase == 3)) {
            introParams[3] = -1546;
            introParams[4] = 306;
            introParams[5] = 0;
            introParams[6] = 20480;
            introParams[1] -= 200 - clamp(animTick << 1, 0, 200);
            break;
         }

         // Phase 7 forces the end of the easing, holding the camera at its final sweep.
         if (phase == 7) {
            progress = 1024;
         }

         introParams[3] = -1546;
         introParams[4] = 356;
         introParams[5] = 0;
         // Cosine ease from 0 to 1024 over the stage progress.
         int ease = 1024 - ((cos(progress >> 2) >> 6) + 1024 >> 1);
         introParams[6] += ease * 9216 >> 10;
         break;
      }
      case 12:
         introParams[3] = -86;
         introParams[4] = 246;
         introParams[5] = -3;
         introParams[6] -= progress * 1536 >> 10;
         break;
      case 13:
         introParams[3] = 75;
         introParams[4] = 251;
         introParams[5] = 0;
         introParams[6] -= progress * 1536 >> 10;
         break;
      case 14:
      case 15:
      case 16:
         if (currentStage != 16) {
            if (currentStage == 14) {
               introParams[3] = playerUnit.x * 7 / 1000;
               introParams[4] = playerUnit.z * 7 / 1000;
               introParams[5] = playerUnit.y * 7 / 1000;
               introParams[0] += 600;
               introParams[0] += progress * 200 >> 10;
               introParams[6] = 1024;
            } else {
               introParams[3] = cpuUnit.x * 7 / 1000;
               introParams[4] = cpuUnit.z * 7 / 1000;
               introParams[5] = cpuUnit.y * 7 / 1000;
               introParams[0] -= 1500;
               introParams[0] -= progress * 200 >> 10;
               introParams[6] = 768;
            }

            introParams[1] -= 200;
            introParams[4] += 160;
            break;
         }

         introParams[3] = 0;
         introParams[4] = 246;
         introParams[5] = -2;
         introParams[6] = 6400;
         introParams[6] -= progress * 512 >> 10;
         break;
      case 17: {
         int swing = -20 + sinMul(clock.now() >> 4, 50);
         introParams[0] = sinMul(swing, 200);
         introParams[1] = 250;
         introParams[2] = sinPhase(swing, 200);
         introParams[3] = playerUnit.x;
         introParams[4] = playerUnit.z * 15 / 1000;
         introParams[5] = playerUnit.y;
         introParams[6] = 12800;
         break;
      }
      case 18: {
         int swing = 40 + sinMul(clock.now() >> 5, 50);
         introParams[0] = sinMul(swing, 1100);
         introParams[1] = 800;
         introParams[2] = sinPhase(swing, 1100);
         introParams[3] = 0;
         introParams[4] = 300;
         introParams[5] = 0;
         introParams[6] = 12800;
         break;
      }
      default:
         break;
      }

      applyCamera(target[0], target[1], target[2], target[3], target[4], target[5], target[6], blend);
      ++animTick;
   }

   private static void setupScene(int stage, int unused) {
      // Marks the stage as unset so the next updateSceneCamera uses getStageParams(-1) until a
      // stage is chosen.
      currentStage = -1;
      int[] params;
      applyCamera((params = getStageParams(stage))[0], params[1], params[2], params[3], params[4], params[5], params[6], 256);
      animTick = 0;
   }

   private static void projectPoint(int x, int y, int z) {
      // Inputs are shifted down by 4 so the products with the 4096-scaled terms stay within int
      // range.
      int px = x >> 4;
      int py = y >> 4;
      int pz = z >> 4;
      int viewX = projM00 * px + projM10 * pz + projM20 * py + projOffsetX >> 12;
      int viewY = projM01 * px + projM11 * pz + projM21 * py + projOffsetY >> 12;
      int depth;
      // At depth 0 the method returns without writing, so callers read the projectedX and
      // projectedY of the previous call.
      if ((depth = projM02 * px + projM12 * pz + projM22 * py + projOffsetZ >> 12) == 0) {
         return;
      }

      // Points behind the camera are mirrored rather than rejected.
      if (depth < 0) {
         depth = -depth;
      }

      int scale = focalLength / depth;
      projectedX = (viewX * scale >> 14) + (GameData.viewWidth >> 1);
      // Y is negated because screen y grows downward.
      projectedY = (viewY * -scale >> 14) + (GameData.viewHeight >> 1);
   }

   private static void resetScroll() {
      scrollTarget = 0;
      scrollBase = 0;
   }

   /**
    * Opens a shake window that starts delay after the current elapsedTime and lasts length.
    */
   static void setScroll(int delay, int length) {
      scrollTarget = (scrollBase = elapsedTime + delay) + length;
   }

   /**
    * Each call moves every camera value blend/256 of the way toward its goal. With camX 0, x 1000
    * and blend 64, camX becomes 250. A blend of 256 snaps, which is how setupScene places the
    * camera at once.
    */
   private static void applyCamera(int x, int y, int z, int lookX, int lookY, int lookZ, int angle, int blend) {
      camX += (x - camX) * blend >> 8;
      camY += (y - camY) * blend >> 8;
      camZ += (z - camZ) * blend >> 8;
      targetX += (lookX - targetX) * blend >> 8;
      targetY += (lookY - targetY) * blend >> 8;
      targetZ += (lookZ - targetZ) * blend >> 8;
      int sinAngle;
      // The scaled angle is a table index whose low 8 bits are a fraction, used to interpolate
      // linearly between adjacent sin entries; cos below is read the same way.
      int sinValue = sin((sinAngle = (camAngle += (angle - camAngle) * blend >> 8) * 364 >> 8) >> 8);
      int sinInterpolated = sinValue + ((sin((sinAngle >> 8) + 1) - sinValue) * (sinAngle & 255) >> 8) << 12;
      int cosAngle;
      int cosValue = cos((cosAngle = camAngle * 364 >> 8) >> 8);
      // focalLength is derived from the ratio of the interpolated sin and cos and then rescaled by
      // the view height.
      focalLength = sinInterpolated / (cosValue + ((cos((cosAngle >> 8) + 1) - cosValue) * (cosAngle & 255) >> 8));
      focalLength = (GameData.viewHeight << 16) / focalLength << 10;
      int shakeX = 0;
      int shakeY = 0;
      int remaining;
      // Shake applies only in cinematic mode, outside screen 6, within the window setScroll
      // opened. The amplitude grows with the time still remaining, so the shake dies out as the
      // window closes.
      if (currentScreen != 6 && cinematicMode == 1 && (remaining = scrollTarget - elapsedTime) > 0 && elapsedTime > scrollBase) {
         shakeX = randomBelow(remaining << 2) - remaining << 1;
         shakeY = randomBelow(remaining << 2) - remaining << 1;
      }

      camera.setPerspective(camAngle / 256.0F, (float)GameData.viewWidth / GameData.viewHeight, 1.0F, 1000.0F);
      setLookAt(transform, (camX + shakeX) * 0.01F, (camY + shakeY) * 0.01F, camZ * 0.01F, (targetX - camX) * 0.01F,
            (targetY - camY) * 0.01F, (targetZ - camZ) * 0.01F, 0.0F, 1.0F, 0.0F);
      ((Transformable)camera).setTransform(transform);
      float[] matrix = matrixBuffer;
      // Matrix entries become fixed point with 4096 meaning 1.0, for the integer projection in
      // projectPoint.
      viewM02 = (int)(4096.0F * matrix[2]);
      viewM12 = (int)(4096.0F * matrix[6]);
      viewM22 = (int)(4096.0F * matrix[10]);
      viewM00 = (int)(4096.0F * matrix[0]);
      viewM10 = (int)(4096.0F * matrix[4]);
      viewM20 = (int)(4096.0F * matrix[8]);
      viewM01 = (int)(4096.0F * matrix[1]);
      viewM11 = (int)(4096.0F * matrix[5]);
      viewM21 = (int)(4096.0F * matrix[9]);
      projM00 = viewM00 * 1258 >> 10;
      projM10 = viewM10 * 1258 >> 10;
      projM20 = viewM20 * 1258 >> 10;
      projOffsetX = -(projM00 * camX + projM10 * camY + projM20 * camZ >> 12) * 34133;
      projM01 = viewM01 * 1258 >> 10;
      projM11 = viewM11 * 1258 >> 10;
      projM21 = viewM21 * 1258 >> 10;
      projOffsetY = -(projM01 * camX + projM11 * camY + projM21 * camZ >> 12) * 34133;
      projM02 = viewM02 * 1258 >> 10;
      projM12 = viewM12 * 1258 >> 10;
      projM22 = viewM22 * 1258 >> 10;
      projOffsetZ = -(projM02 * camX + projM12 * camY + projM22 * camZ >> 12) * 34133;
   }
}
