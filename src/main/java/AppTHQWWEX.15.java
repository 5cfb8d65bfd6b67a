import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {

    private static Graphics graphics;

    private static byte[] buffer;

    private static byte[][] alphaData;

    private static short[] eventQueue;

    private static short[] faceIndices;

    private static boolean flagX;

    private static boolean flagY;

    private static int appearanceFlags;

    private static int appearanceMask;

    private static boolean flagZ;

    private static Background background;

    private static Mesh mesh;

    private static Appearance appearance;

    static FighterAi player;

    private static FighterAi opponent;

    private static boolean flagS;

    private static int currentStage;

    private static int camY;

    private static int[] introParams;

    private static float[] matrixBuffer;

    private static int cameraDistance3;

    private static int projectedX;

    private static int projectedY;

    // Fills the camera parameters for the given stage: [0..2] eye, [3..5] target, [6] distance-related value.
    private static int[] getStageParams(int stage) {
        FighterAi unit = isMenuActive() ? (flagS ? opponent : player) : player;
        // Coordinates are scaled by 7/1000 (x = 10000 gives 70). Slot 4 takes z and slot 5 takes
        // y, so world z is the camera's vertical axis.
        introParams[3] = unit.x * 7 / 1000;
        introParams[4] = unit.z * 7 / 1000;
        introParams[5] = unit.y * 7 / 1000;
        switch (stage) {
            case 0:
                appearanceFlags = 6;
                introParams[0] = 1499;
                introParams[1] = 1523;
                introParams[2] = 2340;
                introParams[6] = 6400;
                break;
            case 1:
                appearanceFlags = 2;
                introParams[0] = 134;
                introParams[1] = 600;
                introParams[2] = 2300;
                introParams[6] = 2048;
                break;
            case 5: {
                appearanceFlags = 2;
                int bonus = 0;
                if (!player.hasStance(1) && player.y < 0 && abs(player.x) < 34816) {
                    // Worked number: y = -50000 gives (32768 - 2896) / 100 = 298 extra camera
                    // height.
                    bonus = ((1 << 15) - (-player.y - 47104)) / 100;
                }
                if (!opponent.hasStance(1) && opponent.y < 0 && abs(opponent.x) < 34816) {
                    bonus = max(bonus, ((1 << 15) - (-opponent.y - 47104)) / 100);
                }
                bonus += 100;
                introParams[0] = player.x * 7 / 850;
                introParams[2] = (max(player.y, opponent.y)
                        + max(35000, abs((player.x - opponent.x) * cameraDistance3 >> 8))) * 7 / 1000
                        + 500 * GameCanvas.HEIGHT / GameCanvas.WIDTH;
                introParams[1] = ((player.z + opponent.z) >> 1) * 7 / 1000 + 200 + abs(player.x - opponent.x)
                        / 500 + bonus;
                // Eases the height toward camY by 200/256. Example: camY 300 and a value of 200
                // give 200 + (100 * 200 >> 8) = 278.
                introParams[1] += (camY - introParams[1]) * 200 >> 8;
                // The + binds tighter than >>, so this is the fighters' midpoint halved, not
                // opponent.x shifted.
                introParams[3] = (player.x + opponent.x >> 1) * 7 / 1000;
                introParams[5] = (player.y + opponent.y >> 1) * 7 / 1000;
                introParams[4] = ((player.z + opponent.z) >> 1) * 7 / 1000 + 100;
                introParams[6] = 10240;
                projectPoint(player.x, player.y, player.z + 12000);
                int px = projectedX;
                int py = projectedY;
                projectPoint(opponent.x, opponent.y, opponent.z + 12000);
                int px2 = projectedX;
                int py2 = projectedY;
                int distance = cameraDistance3;
                // Zoom out when a fighter leaves the inner screen area, zoom in when both are well inside it
                if (isNear(px, py, GameCanvas.WIDTH >> 1, GameCanvas.HEIGHT >> 1, GameCanvas.WIDTH * 90 >> 8,
                        GameCanvas.HEIGHT * 90 >> 8)
                        && isNear(px2, py2, GameCanvas.WIDTH >> 1, GameCanvas.HEIGHT >> 1,
                                GameCanvas.WIDTH * 90 >> 8, GameCanvas.HEIGHT * 90 >> 8)) {
                    if (isNear(px, py, GameCanvas.WIDTH >> 1, GameCanvas.HEIGHT >> 1, GameCanvas.WIDTH * 85 >> 8,
                            GameCanvas.HEIGHT * 85 >> 8)
                            && isNear(px2, py2, GameCanvas.WIDTH >> 1, GameCanvas.HEIGHT >> 1,
                                    GameCanvas.WIDTH * 85 >> 8, GameCanvas.HEIGHT * 85 >> 8)) {
                        cameraDistance3 -= 4;
                    }
                } else {
                    cameraDistance3 += 4;
                }
                // Close fighters undo this frame's zoom step, so the 35000 floor used for the eye
                // distance governs instead.
                if (abs((player.x - opponent.x) * cameraDistance3 >> 8) < 35000) {
                    cameraDistance3 = distance;
                }
                // Holds the zoom factor between 100 and 400, which is 100/256 to 400/256 of the
                // fighters' separation.
                cameraDistance3 = clamp(cameraDistance3, 100, 400);
                break;
            }
            case 6:
                appearanceFlags = 14;
                introParams[0] = -539;
                introParams[1] = 222;
                introParams[2] = 205;
                introParams[6] = 20480;
                break;
            case 12:
                appearanceFlags = 14;
                introParams[0] = 303;
                introParams[1] = 291;
                introParams[2] = 75;
                introParams[6] = 8960;
                break;
            case 13:
                appearanceFlags = 6;
                introParams[0] = -317;
                introParams[1] = 291;
                introParams[2] = 79;
                introParams[6] = 8960;
                break;
            case 14:
            case 15:
            case 16:
                appearanceFlags = 14;
                introParams[0] = 134;
                introParams[1] = 600;
                introParams[2] = 2300;
                introParams[6] = 5120;
                break;
            case 18:
                appearanceFlags = 14;
                break;
            default:
                break;
        }
        // Appearances are reassigned only when the stage changes, not every frame.
        if (currentStage != stage) {
            int mask = appearanceFlags & appearanceMask;
            for (int i = 0; i < mesh.getSubmeshCount(); i++) {
                // Submesh i tests bit i+1. Mask 6 (binary 110) shows submeshes 0 and 1 and hides
                // submesh 2.
                mesh.setAppearance(i, ((mask >> i) & 2) == 0 ? null : appearance);
            }
            currentStage = stage;
        }
        return introParams;
    }

    // Builds a look-at camera matrix; the up vector is always taken as (0, 1, 0), upX/upY/upZ are ignored.
    private static void setLookAt(Transform tran, float positionX, float positionY, float positionZ, float directionX, float directionY, float directionZ, float upX, float upY, float upZ) {

        float length = (float) Math.sqrt(directionX * directionX
                + directionY * directionY + directionZ * directionZ);
        // These length checks skip the division when the length is zero, so zero vectors stay zero
        // instead of becoming NaN.
        if (length != 0.0f) {
            directionX /= length;
            directionY /= length;
            directionZ /= length;
        }
        // Right vector = direction x (0, 1, 0) = (-dz, 0, dx). A direction along the y axis makes
        // it zero.
        float vx = directionY * 0.0f - directionZ;
        float vy = directionZ * 0.0f - directionX * 0.0f;
        float vz = directionX - directionY * 0.0f;

        length = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (length != 0.0f) {
            vx /= length;
            vy /= length;
            vz /= length;
        }
        // The up vector is right x direction. It is renormalized only to absorb float error.
        float ux = vy * directionZ - vz * directionY;
        float uy = vz * directionX - vx * directionZ;
        float uz = vx * directionY - vy * directionX;

        length = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (length != 0.0f) {
            ux /= length;
            uy /= length;
            uz /= length;
        }
        // Transform.set reads row-major order. The columns are right, up, the negated direction
        // (M3G cameras look down -Z) and the position.
        matrixBuffer[0] = vx;
        matrixBuffer[1] = ux;
        matrixBuffer[2] = -directionX;
        matrixBuffer[3] = positionX;
        matrixBuffer[4] = vy;
        matrixBuffer[5] = uy;
        matrixBuffer[6] = -directionY;
        matrixBuffer[7] = positionY;
        matrixBuffer[8] = vz;
        matrixBuffer[9] = uz;
        matrixBuffer[10] = -directionZ;
        matrixBuffer[11] = positionZ;
        matrixBuffer[12] = 0.0f;
        matrixBuffer[13] = 0.0f;
        matrixBuffer[14] = 0.0f;
        matrixBuffer[15] = 1.0f;

        tran.set(matrixBuffer);
    }

}
