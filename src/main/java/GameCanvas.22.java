import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static int selectedIndex = -1;
    public static int scrollX;
    public static int scrollY;
    public static int fadeLevel;
    public static Object[] actorsScript;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapX;
    public static int mapY;
    public static int cameraX;
    public static int cameraY;
    public static int direction;
    public static int ammo;
    public static int coins;
    public static int blinkTimer;
    public static int acceleration;
    public static int anchorX;
    public static Object[] menuObject;
    public static int dialogState;
    public static int dirtyFlags;
    public static Object[] textBuffer;
    // Frame buffer for off-screen rendering
    public static Image backBuffer;
    public static int advanceLink;

    // Link sequence state
    public static int currentAction;
    public static int actionStep;
    public static int actionTime;
    public static int actionId;
    public static int nextDelay;

    // Scripted objects
    public static int objectCount;
    public static byte[] scriptBytes;
    public static boolean[] objectActive;
    public static int[] objectFrame;
    public static byte[] objectType;
    public static byte[] objectFlags;
    public static int[] objectStartPc;
    public static int[] objectPc;
    public static int[] objectEndPc;
    public static int[] objectDx;
    public static int[] objectDy;

    // Actor records: [0] int[] (x, y in 8.8 fixed point, flags at [6]), [1] boolean[],
    // [2] byte[] (kind at [0], layer at [2], type at [3]), [3] short[] (id at [3])
    public static Object[][] itemTable;
    public static Object[][] animFrames;
    public static int activeSlotCount;
    public static int activeSlotBase;
    public static boolean pageAlreadyLoaded;

    // Camera
    public static Object[] cameraTarget;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int actionPoints;
    public static boolean inTransition;

    // Links
    public static int linkCount;
    public static int linkIndex;
    public static short[] linkStack;
    public static short[] linkTargets;
    public static short currentTarget;
    public static byte cameraMode;
    public static int lastKey2;
    public static int bossPhase;
    public static Object[] cameraTemplate;
    public static Object[] cameraObject;
    public static int backgroundColor;
    public static int lives;
    public static int cycle;
    public static int offsetY3;
    public static int viewWidth;
    public static int viewHeight;
    public static Object[][] entities;
    public static int entityCount2;
    public static Random random;
    public static int bonusCount;

    /**
     * Loads the link step at linkIndex. It resolves actionId from the camera template or the
     * matching entity, resets step timing and sets a 49 delay. It does nothing once all links are
     * used.
     */
    private static void loadNextStep() {
        // Load next state if available
        if (linkIndex >= linkCount) return;
        currentTarget = linkStack[linkIndex];
        actionId = -1;
        if (currentTarget == ((short[])cameraTemplate[3])[3]) {
            actionId = 0;
        } else {
            for (int _i = 0; _i < entityCount2; _i++) {
                if (entities[_i] == null) continue;
                if (((byte[])entities[_i][2])[3] == 4 && ((short[])entities[_i][3])[3] == currentTarget) {
                    // Later matches overwrite earlier ones, so the last matching entity decides
                    // the id. Type-5 entities give -2.
                    actionId = ((int[])entities[_i][5])[2];
                } else if (((byte[])entities[_i][2])[3] == 5 && ((short[])entities[_i][3])[3] == currentTarget) {
                    actionId = -2;
                }
            }
        }
        // Ids above 6 are treated as no action.
        if (actionId > 6) actionId = -1;
        currentAction = linkTargets[linkIndex];
        actionStep = 1;
        actionTime = 0;
        prepareLink();
        nextDelay = 49;
    }
    /**
     * Advances slot i by one frame: steps its item and animation records, then runs its script.
     * Returns true only when the script had already ended.
     */
    private static boolean updateSprite(int i) {
        if (itemTable[i] != null) {
            nextFrame(itemTable[i]);
            updateVisibility(itemTable[i]);
        }
        if (animFrames[i] != null) {
            nextFrame(animFrames[i]);
            updateVisibility(animFrames[i]);
        }
        // A script reports finished only on the call after the one that ran its last step, since
        // that call sets objectPc to -1 and returns false.
        if (objectPc[i] == -1) return true;
        objectFrame[i]++;
        short duration = readShort(scriptBytes, objectPc[i]);
        // Step times are absolute frame counts since the script began, because objectFrame is
        // never reset between steps. Each step's time must be greater than the previous one, or
        // this equality test never fires again.
        if (objectFrame[i] == duration) {
            int pc = objectPc[i] + 2;
            int cmdCount = scriptBytes[pc++] & 255;
            for (int c = 0; c < cmdCount; c++) {
                int cmd = scriptBytes[pc++] & 255;
                // Each case must advance pc by exactly its argument bytes, since the next opcode
                // is read right after. An opcode with no case consumes no arguments.
                switch (cmd) {
                case 11: { // move camera to (x, y)
                    short sVarX = readShort(scriptBytes, pc); pc += 2;
                    short sVarY = readShort(scriptBytes, pc); pc += 2;
                    // The camera stores its position negated in 8.8 fixed point. Setting it
                    // explicitly drops any follow target, so the next update does not override it.
                    // This only applies while lastKey2 is 110.
                    if (lastKey2 == 110) { ((int[])cameraObject[0])[0] = -(sVarX<<8); ((int[])cameraObject[0])[1] = -(sVarY<<8); cameraTarget = null; }
                    break;
                }
                case 12: { // center camera on (x, y)
                    short sVarX = readShort(scriptBytes, pc); pc += 2;
                    short sVarY = readShort(scriptBytes, pc); pc += 2;
                    // Centering subtracts half the view. For example, x 300 with a 208-wide view
                    // gives 196, which is stored as -50176.
                    if (lastKey2 == 110) { int sWX = sVarX-viewWidth/2; int sWY = sVarY-viewHeight/2; ((int[])cameraObject[0])[0] = -(sWX<<8); ((int[])cameraObject[0])[1] = -(sWY<<8); cameraTarget = null; }
                    break;
                }
                case 13: { // camera offset from its target
                    // The byte before the two offsets is skipped.
                    pc++;
                    cameraOffsetX = readShort(scriptBytes, pc); pc += 2;
                    cameraOffsetY = readShort(scriptBytes, pc); pc += 2;
                    if (lastKey2 == 110) { }
                    break;
                }
                case 41: { // place animation at (x, y)
                    short sPosX = readShort(scriptBytes, pc); pc += 2;
                    short sPosY = readShort(scriptBytes, pc); pc += 2;
                    ((int[])animFrames[i][0])[0] = sPosX<<8; ((int[])animFrames[i][0])[1] = sPosY<<8;
                    break;
                }
                case 42: { // set animation
                    int animId = scriptBytes[pc++] & 255;
                    setAnimation(animFrames[i], animId);
                    break;
                }
                case 43: { // set animation flags; bit 23 stands for the 0x40000 flag
                    int flag = readInt(scriptBytes, pc); pc += 4;
                    // The marker bit itself is never stored in the flags word; only the 0x40000
                    // bit is changed.
                    if((flag & 8388608)!=0){ ((int[])animFrames[i][0])[6] &= -262145; ((int[])animFrames[i][0])[6] |= 262144; }
                    else ((int[])animFrames[i][0])[6] |= flag;
                    break;
                }
                case 44: { // clear animation flags; bit 23 stands for the 0x40000 flag
                    int flag = readInt(scriptBytes, pc); pc += 4;
                    if((flag & 8388608)!=0){ ((int[])animFrames[i][0])[6] &= -262145; }
                    else ((int[])animFrames[i][0])[6] &= ~flag;
                    break;
                }
                case 104: {
                    short sLink = readShort(scriptBytes, pc); pc += 2;
                    short sTDir = readShort(scriptBytes, pc); pc += 2;
                    startEffect(0xa0, sLink, sTDir);
                    break;
                }
                case 100: {
                    short sTime = readShort(scriptBytes, pc); pc += 2;
                    startEffect(2, sTime, -1);
                    break;
                }
                case 101: {
                    short sAmount = readShort(scriptBytes, pc); pc += 2;
                    startEffect(0, sAmount, -1);
                    break;
                }
                case 21: { // place item at (x, y)
                    // Placing an item also clears the first boolean of its record.
                    short sPosX = readShort(scriptBytes, pc); pc += 2;
                    short sPosY = readShort(scriptBytes, pc); pc += 2;
                    ((int[])itemTable[i][0])[0] = sPosX<<8; ((int[])itemTable[i][0])[1] = sPosY<<8; ((boolean[])itemTable[i][1])[0] = false;
                    break;
                }
                case 22: { // set item animation
                    int animId = scriptBytes[pc++] & 255;
                    setAnimation(itemTable[i], animId);
                    break;
                }
                case 23: { // set item flags; bit 23 stands for the 0x40000 flag
                    int mask = readInt(scriptBytes, pc); pc += 4;
                    // Type-89 items need refreshSpriteFlags after their 0x40000 bit changes.
                    if((mask & 8388608)!=0){ ((int[])itemTable[i][0])[6] |= 262144; if (((byte[])itemTable[i][2])[3] == 89) refreshSpriteFlags(itemTable[i]); }
                    else ((int[])itemTable[i][0])[6] |= mask;
                    break;
                }
                case 24: { // clear item flags; bit 23 stands for the 0x40000 flag
                    int mask = readInt(scriptBytes, pc); pc += 4;
                    if((mask & 8388608)!=0){ ((int[])itemTable[i][0])[6] &= -262145; if (((byte[])itemTable[i][2])[3] == 89) refreshSpriteFlags(itemTable[i]); }
                    else ((int[])itemTable[i][0])[6] &= ~mask;
                    break;
                }
                case 31: { // two ignored arguments
                    pc += 2; pc += 2;
                    break;
                }
                case 32: { // one ignored argument
                    pc += 2;
                    break;
                }
                case 103: {
                    short sHp = readShort(scriptBytes, pc); pc += 2;
                    short sShine = readShort(scriptBytes, pc); pc += 2;
                    short sDamage = readShort(scriptBytes, pc); pc += 2;
                    spawnObject(sHp, 40, sShine, sDamage);
                    break;
                }
                case 34: {
                    short sX = readShort(scriptBytes, pc); pc += 2;
                    short sY = readShort(scriptBytes, pc); pc += 2;
                    spawnObject(sX, sY, -1, -1);
                    break;
                }
                case 35: {
                    short sX = readShort(scriptBytes, pc); pc += 2;
                    short sY = readShort(scriptBytes, pc); pc += 2;
                    short sTaka = readShort(scriptBytes, pc); pc += 2;
                    spawnObject(sX, sY, sTaka, -1);
                    break;
                }
                case 36: {
                    short sX = readShort(scriptBytes, pc); pc += 2;
                    short sY = readShort(scriptBytes, pc); pc += 2;
                    short sTaka = readShort(scriptBytes, pc); pc += 2;
                    short sHp = readShort(scriptBytes, pc); pc += 2;
                    spawnObject(sX, sY, sTaka, sHp);
                    break;
                }
                case 37: {
                    short sEffect = readShort(scriptBytes, pc); pc += 2;
                    startEffect(sEffect, -1, -1);
                    break;
                }
                case 38: {
                    short sEffect = readShort(scriptBytes, pc); pc += 2;
                    short sX = readShort(scriptBytes, pc); pc += 2;
                    startEffect(sEffect, sX, -1);
                    break;
                }
                case 39: {
                    short sEffect = readShort(scriptBytes, pc); pc += 2;
                    short sX = readShort(scriptBytes, pc); pc += 2;
                    short sY = readShort(scriptBytes, pc); pc += 2;
                    startEffect(sEffect, sX, sY);
                    break;
                }
                case 102: {
                    short sItem = readShort(scriptBytes, pc); pc += 2;
                    short sType = (short)scriptBytes[pc++];
                    startEffect(31, sItem, sType);
                    break;
                }
                }
            }
            // Deltas are cleared before planning, so if the next step's first command is not a
            // matching placement, the object stays still until that step fires.
            objectDx[i] = 0; objectDy[i] = 0;
            objectStartPc[i] = objectPc[i];
            if (pc < objectEndPc[i]) { objectPc[i] = pc; int elapsed = objectFrame[i];
                // The next step begins with a 2-byte time and a 1-byte command count, so its first
                // opcode sits at pc+3 and its first two shorts at pc+4 and pc+6. Only that first
                // command is inspected to plan the glide.
                short targetTime = readShort(scriptBytes, pc);
                // per-frame step towards the next step's target position
                switch (objectType[i]) {
                case 1: {
                    if (cameraTarget != null) return false;
                    // Camera coordinates are negated, so the target is -tx and the delta runs
                    // towards it. No glide is planned while the camera follows a target.
                    if (scriptBytes[pc+3] == 11) { int tx = readShort(scriptBytes, pc+4)<<8; int ty = readShort(scriptBytes, pc+6)<<8; objectDx[i] = (-tx-((int[])cameraObject[0])[0])/(targetTime-elapsed); objectDy[i] = (-ty-((int[])cameraObject[0])[1])/(targetTime-elapsed); }
                    else if (scriptBytes[pc+3] == 12) { int wx = readShort(scriptBytes, pc+4)-viewWidth/2; int wy = readShort(scriptBytes, pc+6)-viewHeight/2; int tx = wx<<8, ty = wy<<8; objectDx[i] = (-tx-((int[])cameraObject[0])[0])/(targetTime-elapsed); objectDy[i] = (-ty-((int[])cameraObject[0])[1])/(targetTime-elapsed); }
                    return false;
                }
                case 2: {
                    if (scriptBytes[pc+3] == 21) { int tx = readShort(scriptBytes, pc+4)<<8; int ty = readShort(scriptBytes, pc+6)<<8; objectDx[i] = (tx-((int[])itemTable[i][0])[0])/(targetTime-elapsed); objectDy[i] = (ty-((int[])itemTable[i][0])[1])/(targetTime-elapsed); }
                    else return false;
                    break;
                }
                case 3: {
                    if (scriptBytes[pc+3] == 41) { int tx = readShort(scriptBytes, pc+4)<<8; int ty = readShort(scriptBytes, pc+6)<<8; objectDx[i] = (tx-((int[])animFrames[i][0])[0])/(targetTime-elapsed); objectDy[i] = (ty-((int[])animFrames[i][0])[1])/(targetTime-elapsed); }
                    else return false;
                    break;
                }
                default: return false;
                }
            } else {
                objectPc[i] = -1;
            }
        } else if ((objectFlags[i] & 1) != 0) {
            // Between steps, the planned delta is applied every frame only when flag bit 1 is set;
            // otherwise the object jumps at the next step.
            switch(objectType[i]){
            case 1: ((int[])cameraObject[0])[0] += objectDx[i]; ((int[])cameraObject[0])[1] += objectDy[i]; break;
            case 2: ((int[])itemTable[i][0])[0] += objectDx[i]; ((int[])itemTable[i][0])[1] += objectDy[i]; ((boolean[])itemTable[i][1])[0]=false; break;
            case 3: ((int[])animFrames[i][0])[0] += objectDx[i]; ((int[])animFrames[i][0])[1] += objectDy[i]; break;
            }
        }
        return false;
    }
    private static boolean updateAllSprites() {
        updateObjects();
        // The loop uses &= rather than && so every slot is advanced even after one reports
        // unfinished.
        boolean allEnded = true;
        for (int i = 0; i < activeSlotCount; i++)
            allEnded &= updateSprite(activeSlotBase + i);
        // Following a target overrides any scripted camera position each frame: camera = -(target
        // + offset).
        if (cameraTarget != null) { ((int[])cameraObject[0])[0] = -((int[])cameraTarget[0])[0]-cameraOffsetX; ((int[])cameraObject[0])[1] = -((int[])cameraTarget[0])[1]-cameraOffsetY; }
        for (int i = 0; i < entityCount2; i++) updateVisibility(entities[i]);
        return allEnded;
    }
    private static void updateActiveSprites() {
        // Finished objects with flag bit 2 stay visible; the rest are reset.
        for (int i = 0; i < objectCount; i++) {
            if (objectActive[i]) {
                boolean finished = updateSprite(i);
                if (finished) {
                    if ((objectFlags[i] & 2) != 0) setItemVisible(i, true);
                    else resetItem(i);
                }
            }
        }
    }
    private static void paintSprites(Graphics g) {
        for (int i = 0; i < objectCount; i++) {
            Object[] rec = animFrames[i];
            if (rec == null) continue;
            // Kind-18 records are drawn only in boss phase 1.
            if (((byte[])rec[2])[0] == 18 && bossPhase != 1) continue;
            paintObject(rec, g);
        }
    }
    private static void tick() {
        inTransition = false;
        if (pageAlreadyLoaded && (bonusCount & 1) != 0) {
            inTransition = true;
            // Runs the scripts to their end within one tick, dropping pending links on every pass
            // so none are played.
            while (!updateAllSprites()) { linkCount = 0; }
            commitFrame();
            endFrame();
            inTransition = false;
        } else {
            // The bars grow by 2 px per tick until actionPoints reaches 16, leaving a 28 px top
            // bar and a 132 px view. The camera y moves by 512 (2 px) each tick to match the top
            // bar's growth.
            if (actionPoints < 16) { actionPoints += 2; cycle += 6; offsetY3 = 12+actionPoints; if (offsetY3<12) offsetY3=12; viewHeight = 164-2*actionPoints; ((int[])cameraObject[0])[1] -= 1*512; }
            // An action does not wait for the bars: they snap to full and the camera absorbs the
            // remaining shift. For example, actionPoints 10 gives d 6 and a 1536 move. Dirty bit 1
            // asks paintScene3 to redraw the scene once.
            if (currentAction != -1 && 16 != actionPoints) { int d = 16-actionPoints; actionPoints = 16; cycle = 48; offsetY3 = 12+actionPoints; viewHeight = 164-2*actionPoints; ((int[])cameraObject[0])[1] -= d<<8; dirtyFlags |= 1; }
            if (linkIndex < linkCount) {
                if (currentAction == -1) loadNextStep();
                updateLinkState();
                // The step ends when lastKey2 leaves 110. The index then advances, 110 is restored
                // and the next step is loaded at once.
                if (lastKey2 != 110) { currentAction = -1; linkIndex++; setScreen(110); loadNextStep(); }
            } else {
                linkCount = 0;
                if (updateAllSprites()) commitFrame();
            }
        }
    }
    private static void paintLayers(Graphics g, boolean render) {
        for (int i = 0; i < objectCount; i++) {
            Object[] rec = animFrames[i];
            if (rec == null) continue;
            if (((byte[])rec[2])[0] == 18 && bossPhase != 1) continue;
            // Layers below 6 are painted under the scene; the rest are painted over it in the
            // second loop.
            if (((byte[])rec[2])[2] < 6) paintObject(rec, g);
        }
        paintScene(g);
        if (render) {
            for (int i = 0; i < entityCount2; i++) {
                if (currentTarget != -1 && ((short[])entities[i][3])[3] == currentTarget)
                    drawLabel(entities[i], g, 6);
            }
        }
        for (int j = 0; j < objectCount; j++) {
            Object[] rec = animFrames[j];
            if (rec == null) continue;
            if (((byte[])rec[2])[0] == 18 && bossPhase != 1) continue;
            if (((byte[])rec[2])[2] >= 6) paintObject(rec, g);
        }
        drawPanels(g);
    }
    private static void paintScene3(Graphics g) {
        if (currentAction != -1) {
            // During an action the scene is redrawn only once after the bars snap. Later frames
            // repaint just the top bar and the page inside the view clip.
            if ((dirtyFlags & 1) != 0) { updateCamera(g); paintLayers(g, true); }
            dirtyFlags &= ~1;
            g.setClip(0, 0, 208, 208);
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 208, offsetY3);
            g.setClip(0, offsetY3, 208, viewHeight);
            paintPage(g);
        } else {
            updateCamera(g);
            g.setClip(0, 0, 208, 208);
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 208, offsetY3);
            // The bottom bar fills what remains below the view; with full bars, 208-28-132 leaves
            // 48 px.
            g.fillRect(0, offsetY3 + viewHeight, 208, 208 - offsetY3 - viewHeight);
            g.setClip(0, offsetY3, 208, viewHeight);
            paintLayers(g, false);
            g.setClip(0, 0, 208, 208);
        }
        if (pageAlreadyLoaded && lives <= 0) {
            g.setClip(0, 0, 208, 208);
            setCursorX(textBuffer, 0);
            // x 104 is half of the 208-pixel screen; the banner sits 16 px above the view's top
            // edge.
            drawBanner(textBuffer, g, getStringBytes(53), 104, offsetY3 - 16, 17);
        }
    }
}
