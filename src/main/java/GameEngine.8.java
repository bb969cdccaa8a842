import java.util.Calendar;
import java.util.TimeZone;

public final class GameEngine
{
  
  
  public static void processInput()
  {
    if (GameCanvas.isKeyReleased(5))
    {
      // On these two orientations, releasing key 5 only schedules a frame and queues a screen.
      // Nothing else in this method runs for them.
      if (GameCanvas.orientation == 989)
      {
        scheduleFrame(25);
        queueAction(76);
        return;
      }
      if (GameCanvas.orientation == 992)
      {
        scheduleFrame(25);
        queueAction(2);
        return;
      }
    }
    if ((GameCanvas.orientation == 989) || (GameCanvas.orientation == 992)) {
      return;
    }
    moveSelection();
    if (!GameCanvas.inputReady)
    {
      GameCanvas.update(true, 12);
      notifyItems(12, GameCanvas.animStep2);
    }
    else
    {
      GameCanvas.update(true, 13);
      notifyItems(13, GameCanvas.animStep2);
    }
    if ((GameCanvas.isKeyReleased(5)) || (GameCanvas.isKeyReleased(18)))
    {
      // The frame is scheduled only for the first choice, and never for orientation 49.
      if ((GameCanvas.prevOrientation == 0) && (GameCanvas.orientation != 49)) {
        scheduleFrame(25);
      }
      GameCanvas.clipLevel = 2;
      if (GameCanvas.orientation == 49)
      {
        if (GameCanvas.prevOrientation == 0)
        {
          loadSlotTable();
          if (GameCanvas.gameMode == 1)
          {
            if (GameCanvas.soundOn) {
              GameCanvas.ackTimer = 18;
            } else {
              GameCanvas.ackTimer = 19;
            }
          }
          else if (GameCanvas.gameMode == 3)
          {
            if (GameCanvas.needsSetup) {
              GameCanvas.ackTimer = 16;
            } else {
              GameCanvas.ackTimer = 17;
            }
          }
          else if (GameCanvas.gameMode == 0) {
            GameCanvas.isPaused = false;
          }
          GameCanvas.waitingInput = false;
          GameCanvas.gameStarted = 2;
          setNextScreen(0);
        }
        if (GameCanvas.prevOrientation == 1) {
          setPendingState();
        }
      }
      else if (GameCanvas.orientation == 52)
      {
        if (GameCanvas.prevOrientation == 0)
        {
          GameCanvas.hasVibration = true;
          GameCanvas.hasRecords = true;
        }
        if (GameCanvas.prevOrientation == 1)
        {
          GameCanvas.hasVibration = false;
          GameCanvas.hasRecords = false;
        }
        GameCanvas.gameStarted = 6;
        queueAction(0);
        clearScratch();
      }
      else if (GameCanvas.orientation == 55)
      {
        if (GameCanvas.prevOrientation == 0)
        {
          if (GameCanvas.gameMode == 3) {
            setNextScreen(69);
          } else {
            setNextScreen(GameCanvas.tileIds[GameCanvas.currentPhase]);
          }
          GameCanvas.leftPressed = true;
          GameCanvas.clipLevel = 2;
          initRound();
          GameCanvas.isLocked = true;
          GameCanvas.needsReset = true;
          // The sound plays only when hasVibration is set and hasRecords is not.
          if ((GameCanvas.hasVibration) && (!GameCanvas.hasRecords)) {
            GameCanvas.playSoundIfEnabled(-1);
          }
        }
        if (GameCanvas.prevOrientation == 1)
        {
          setPendingState();
          GameCanvas.leftPressed = false;
        }
      }
      else if (GameCanvas.orientation == 51)
      {
        if (GameCanvas.prevOrientation == 0)
        {
          GameCanvas.waitingInput = true;
          GameCanvas.savedItem = GameCanvas.lastSlot;
          if (GameCanvas.gameMode == 0) {
            GameCanvas.isPaused = false;
          }
          GameCanvas.gameStarted = 2;
          setNextScreen(0);
        }
        if (GameCanvas.prevOrientation == 1) {
          setPendingState();
        }
      }
      else if (GameCanvas.orientation == 50)
      {
        if (GameCanvas.prevOrientation == 0)
        {
          GameCanvas.initialized = false;
          syncRecordStore(true);
          GameCanvas.pendingAction = -1;
        }
        if (GameCanvas.prevOrientation == 1) {
          setPendingState();
        }
      }
      else if (GameCanvas.orientation == 56)
      {
        if (GameCanvas.prevOrientation == 0) {
          Display2.showMessage(994, false);
        } else {
          setPendingState();
        }
      }
      else if (GameCanvas.orientation == 415) {
        if (GameCanvas.prevOrientation == 0) {
          setNextScreen2(60);
        } else {
          setPendingState();
        }
      }
    }
  }
  
  
  public static void drawIconGrid(int[] entry, int x, int y, boolean highlighted)
  {
    int frameX = x - GameCanvas.boardOffset;
    int frameY = y - GameCanvas.boardOffset;
    if (highlighted) {
      GameCanvas.actors[60].draw(GameCanvas.graphics, 42, frameX, frameY, 0, 0, 0);
    } else {
      GameCanvas.actors[60].draw(GameCanvas.graphics, 41, frameX, frameY, 0, 0, 0);
    }
    int[] cells = GameCanvas.pathsA[entry[1]];
    // cells are laid out in rows of three
    for (int cell = 0; cell < cells.length; cell++)
    {
      // Cells are spaced one pixel apart. Cell 4 lands in column 1, row 1.
      int cellX = x + cell % 3 * (GameCanvas.cellSize + 1);
      int cellY = y + cell / 3 * (GameCanvas.cellSize + 1);
      if (cells[cell] == entry[0]) {
        drawSelectorIcon(cellX, cellY, false);
      }
    }
  }
  
  
  public static void drawItemList()
  {
    for (int slot = 0; slot < GameCanvas.slotCount; slot++)
    {
      // A set top bit marks the slot, and the marked slot under the cursor uses frame 33. The low
      // 28 bits give the string id.
      if ((GameCanvas.itemFlags[slot] & 0x80000000) == Integer.MIN_VALUE)
      {
        if (GameCanvas.currentSlot == slot) {
          // Rows are 22 pixels apart, starting at y 40.
          GameCanvas.drawSprite(12, 33, 127, 40 + slot * 22);
        } else {
          GameCanvas.drawSprite(12, 32, 127, 40 + slot * 22);
        }
      }
      String label;
      drawAlignedText((label = GameCanvas.getString2(GameCanvas.itemFlags[slot] & 0xFFFFFFF)) == null ? "null" : label, 93, 40 + slot * 22 + 3, 16);
    }
  }
  
  public static void resetSelection()
  {
    GameCanvas.selectedTextA = null;
    GameCanvas.selectedTextB = null;
    GameCanvas.playerY = 0;
  }
  
  private static void restartLevel2()
  {
    try
    {
      // If loading throws, releaseResources is skipped and cacheKey keeps its old value.
      ObjectPool.loadResource(14, 20);
      GameCanvas.releaseResources();
      GameCanvas.cacheKey = -1;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public static void runPendingCommand()
  {
    // Any pending command clears the scratch state first. The value is reset to 0 at the end, so
    // each command runs once.
    if (GameCanvas.hintTimer != 0) {
      clearScratch();
    }
    if (GameCanvas.hintTimer == 1) {
      ObjectPool.setScreen(GameCanvas.lastScreen);
    }
    if (GameCanvas.hintTimer == 2) {
      pushScreen(GameCanvas.lastScreen);
    }
    if (GameCanvas.hintTimer == 3) {
      restoreScreen();
    }
    if (GameCanvas.hintTimer == 4) {
      ObjectPool.finishScreen(GameCanvas.lastScreen);
    }
    if (GameCanvas.hintTimer == 5)
    {
      ObjectPool.finishScreen(((int[])null)[0]);
      if (((Object[])null).length > 0) {
        for (int i = 1; i < ((Object[])null).length; i++) {
          pushScreen(((int[])null)[i]);
        }
      }
    }
    GameCanvas.hintTimer = 0;
  }
  
  
  // The data starts with a header of two bytes per entry; offsets hold cumulative chunk ends.
  public static byte[] extractChunk(int[] offsets, byte[] data, int index)
  {
    // The header is two bytes plus two per entry. With offsets {4, 10}, it ends at 6, chunk 0 is
    // bytes 6..9 and chunk 1 starts at 6 + 4 = 10 with length 10 - 4 = 6.
    int start = 2 + (offsets.length << 1);
    int length = offsets[index];
    if (index > 0)
    {
      start = 2 + (offsets.length << 1) + offsets[(index - 1)];
      length = offsets[index] - offsets[(index - 1)];
    }
    byte[] chunk = new byte[length];
    System.arraycopy(data, start, chunk, 0, length);
    return chunk;
  }
  
  
  public static void drawSpriteAt(int actorIndex, int frame, int x, int y)
  {
    if (GameCanvas.actors[actorIndex] != null) {
      GameCanvas.actors[actorIndex].draw(GameCanvas.graphics, frame, x, 50, 0, 0, 0);
    }
  }
  
  
  static void updateAnimation(int slot, short[] data, int mode)
  {
    // The Animation is rebuilt only when the slot is empty or its source widget has changed.
    // Otherwise the existing one replays the new track.
    if ((GameCanvas.frames2[slot] == null) || (GameCanvas.frames2[slot].source != getWidgetForId(data[5]))) {
      GameCanvas.frames2[slot] = new Animation(getWidgetForId(data[5]), 0, 0);
    }
    GameCanvas.frames2[slot].playTrack(data[6], mode);
  }
  
  
  private static int getTerrainIndex()
  {
    // Tiers are 33 levels wide and capped at 2; mode 2 moves to columns 3..5. Level 70 gives
    // column 2, and level 40 in mode 2 gives 1 + 3 = 4.
    int tier = GameCanvas.level / 33;
    
    if (tier >= 3) {
      tier = 2;
    }
    boolean hardMode = GameCanvas.gameMode == 2;
    
    if (hardMode) {
      tier += 3;
    }
    return GameCanvas.tileCosts[GameCanvas.currentPhase][tier];
  }
  

  // Evaluates the script condition stored at offset: type, then threshold and option.
  public static boolean checkCondition(int offset)
  {
    int type = GameCanvas.scriptCode[(offset + 2)];
    int threshold = GameCanvas.scriptCode[(offset + 3)];
    int option = GameCanvas.scriptCode[(offset + 4)];
    switch (type)
    {
    case 0: 
      return GameCanvas.counterA[GameCanvas.scriptCode[(offset + 1)]] > 0;
    
    case 1: 
      return GameCanvas.counterB[GameCanvas.scriptCode[(offset + 1)]] > 0;
    
    case 2: 
      int count = 0;
      // Scans the 42 little-endian ints stored from 949 to 1113.
      for (int addr = 949; addr < 1117; addr += 4)
      {
        if (GameCanvas.readIntLE(GameCanvas.buffer, addr) > 0) {
          count++;
        }
      }
      return count >= threshold;
    
    case 3: 
      for (int addr = 949; addr < 1117; addr += 4) {
        if (GameCanvas.readIntLE(GameCanvas.buffer, addr) >= threshold) {
          return true;
        }
      }
      return false;
    
    case 4: 
      return ObjectPool.getElapsedMinutes() > threshold;
    
    case 5: 
      // The stored value is divided down from milliseconds to whole hours before comparing.
      return GameCanvas.readLongLE(GameCanvas.buffer) / 1000L / 3600L >= threshold;
    
    case 6: 
      // A negative threshold turns this into an at-most test.
      if (threshold < 0) {
        return GameCanvas.streakCount <= threshold;
      }
      return GameCanvas.streakCount >= threshold;
    
    case 8: 
      return countFilledSlots() >= threshold;
    
    case 9: 
      return GameCanvas.buffer[419] >= threshold;
    
    case 10: 
      // Option 0 sums all three bytes of each triple, and options 1 to 3 sum one of them. Any
      // other option sums nothing, so only thresholds of 0 or less pass.
      boolean countFirst = (option == 0) || (option == 1);
      
      boolean countSecond = (option == 0) || (option == 2);
      
      boolean countThird = (option == 0) || (option == 3);
      
      int total = 0;
      // Walks the 42 three-byte records from 421 to 546.
      for (int addr = 421; addr < 547; addr += 3)
      {
        if (countFirst) {
          total += GameCanvas.readByte(GameCanvas.buffer, addr);
        }
        if (countSecond) {
          total += GameCanvas.readByte(GameCanvas.buffer, addr + 1);
        }
        if (countThird) {
          total += GameCanvas.readByte(GameCanvas.buffer, addr + 2);
        }
      }
      return total >= threshold;
    
    case 11: 
      return GameCanvas.readByte(GameCanvas.buffer, 1164) >= threshold;
    
    case 12: 
      return ((GameCanvas.screenId == 74) || (GameCanvas.screenId == 64)) && (GameCanvas.buffer[418] >= threshold);
    
    case 13: 
      return GameCanvas.readByte(GameCanvas.buffer, 1166) > 0;
    
    case 14: 
      int complete = 0;
      for (int addr = 421; addr < 547; addr += 3)
      {
        if ((GameCanvas.readByte(GameCanvas.buffer, addr) > 0) && (GameCanvas.readByte(GameCanvas.buffer, addr + 1) > 0) && (GameCanvas.readByte(GameCanvas.buffer, addr + 2) > 0)) {
          complete++;
        }
      }
      return complete >= threshold;
    
    case 15: 
      // Field 11 is Calendar.HOUR_OF_DAY. The range is inclusive and does not wrap, so a threshold
      // above the option never passes.
      int hour = Calendar.getInstance(TimeZone.getDefault()).get(11);
      return (hour >= threshold) && (hour <= option);
    
    case 16: 
      return GameCanvas.readByte(GameCanvas.buffer, 547 + threshold) > 0;
    
    case 17: 
      return GameCanvas.buffer[1442] == GameCanvas.scriptCode[(offset + 1)];
    
    case 18: 
      return GameCanvas.buffer[1443] == threshold;
    
    case 21: 
      // Selects one three-byte record; it passes only if all three bytes are positive.
      int base = 421 + GameCanvas.scriptCode[(offset + 1)] * 3;
      return (GameCanvas.readByte(GameCanvas.buffer, base) > 0) && (GameCanvas.readByte(GameCanvas.buffer, base + 1) > 0) && (GameCanvas.readByte(GameCanvas.buffer, base + 2) > 0);
    }
    
    // Types without a case, such as 7, 19 and 20, are always false.
    return false;
  }
  

  // Builds a random arithmetic puzzle; each weight array holds (value, weight) pairs.
  public static void generateCombination(int[] operatorWeights, int[] offsetWeights, int[] answerWeights)
  {
    int left = 0;
    int right = 0;
    int answer = 0;
    int operand = 0;
    
    int pairs = operatorWeights.length / 2;
    // Each weighted draw runs as one cycle: allocate the slots, add the pairs, pick, then reset
    // before the next draw.
    allocateSlots(pairs);
    for (int p = 0; p < pairs; p++) {
      Display2.addSegment(operatorWeights[(p << 1)], operatorWeights[((p << 1) + 1)]);
    }
    int operator = ObjectPool.pickWeightedIndex();
    resetSelection();
    
    pairs = offsetWeights.length / 2;
    allocateSlots(pairs);
    for (int p = 0; p < pairs; p++) {
      Display2.addSegment(offsetWeights[(p << 1)], offsetWeights[((p << 1) + 1)]);
    }
    int offsetMode = ObjectPool.pickWeightedIndex();
    resetSelection();
    
    pairs = answerWeights.length / 2;
    allocateSlots(pairs);
    for (int p = 0; p < pairs; p++) {
      Display2.addSegment(answerWeights[(p << 1)], answerWeights[((p << 1) + 1)]);
    }
    int answerMode = ObjectPool.pickWeightedIndex();
    resetSelection();
    
    int found = 0;
    
    while (found == 0)
    {
      operand = 0;
      answer = 0;
      left = GameCanvas.randomRange(1, 10);
      right = GameCanvas.randomRange(1, 10);
      
      // For this operator, left is made an exact multiple of right.
      if (operator == 3) {
        left *= right;
      }
      int partial = Display2.applyOperator(left, operator, right);
      
      allocateSlots(3);
      int bound;
      // Each mode offers a negative, a zero and a positive offset. Mode 1 weights the negative one
      // at 50, mode 2 the positive one, and modes 0 and 3 the zero.
      if (offsetMode == 0)
      {
        bound = GameCanvas.randomRange(-10, 0);
        Display2.addSegment(bound, 25);
        Display2.addSegment(0, 50);
        bound = GameCanvas.randomRange(1, 11);
        Display2.addSegment(bound, 25);
      }
      else if (offsetMode == 1)
      {
        bound = GameCanvas.randomRange(-10, 0);
        Display2.addSegment(bound, 50);
        Display2.addSegment(0, 25);
        bound = GameCanvas.randomRange(1, 11);
        Display2.addSegment(bound, 25);
      }
      else if (offsetMode == 2)
      {
        bound = GameCanvas.randomRange(-10, 0);
        Display2.addSegment(bound, 25);
        Display2.addSegment(0, 25);
        bound = GameCanvas.randomRange(1, 11);
        Display2.addSegment(bound, 50);
      }
      else if (offsetMode == 3)
      {
        bound = GameCanvas.randomRange(-10, 0);
        Display2.addSegment(bound, 25);
        Display2.addSegment(0, 50);
        bound = GameCanvas.randomRange(1, 11);
        Display2.addSegment(bound, 25);
      }
      int total = ObjectPool.pickWeightedIndex() + partial;
      resetSelection();
      switch (answerMode)
      {
      case 0: 
        operand = GameCanvas.randomRange(1, 11);
        answer = total - operand;
        break;
      
      case 2: 
        int sign = total > 0 ? 1 : -1;
        int magnitude = Math.abs(total);
        int[] candidates = new int[magnitude / 2];
        int divisorCount = 0;
        // Divisors run from 2 up to but not including magnitude / 2. For total 12 the divisors are
        // 2, 3 and 4; picking 3 gives operand 4 and answer 3. A total of 0 leaves the array empty.
        for (int d = 2; d < magnitude / 2; d++) {
          if (magnitude % d == 0) {
            candidates[(divisorCount++)] = d;
          }
        }
        int[] trimmed;
        // A single divisor counts as none, so totals like 8 (only 2 below 4) are rejected along
        // with primes.
        if ((divisorCount != 0) && (divisorCount != 1))
        {
          trimmed = new int[divisorCount];
          for (int d = 0; d < divisorCount; d++) {
            trimmed[d] = candidates[d];
          }
        }
        else
        {
          trimmed = null;
        }int[] divisors = trimmed;
        if (divisors != null)
        {
          int divisor = divisors[GameCanvas.randomRange(0, divisors.length)];
          operand = total / divisor;
          answer = sign * divisor;
          break;
        }
        // no usable divisor: try again with new numbers
        continue;
      
      case 3: 
        operand = GameCanvas.randomRange(1, 11);
        answer = total * operand;
        break;
      
      // Falls through on purpose: case 1 draws an operand but, like case 4, answers with the total
      // itself.
      case 1: 
        operand = GameCanvas.randomRange(1, 11);
      
      case 4: 
        answer = total;
      }
      // A result is kept only if the operand is non-negative, left and right differ, the answer
      // differs from the operand and lies in 1..99. Otherwise the loop repeats.
      if ((operand >= 0) && (left != right) && (answer != operand) && (answer > 0) && (answer <= 99)) {
        found = 1;
      }
    }
    
    // Layout is left, operator, right, offset mode, answer, answer mode, operand.
    GameCanvas.resultSlots[0] = left;
    GameCanvas.resultSlots[1] = operator;
    GameCanvas.resultSlots[2] = right;
    GameCanvas.resultSlots[3] = offsetMode;
    GameCanvas.resultSlots[4] = answer;
    GameCanvas.resultSlots[5] = answerMode;
    GameCanvas.resultSlots[6] = operand;
  }
  
  
  public static void clearScreen()
  {
    GameCanvas.needsReset = false;
    if (GameCanvas.fadeIn2) {
      releaseSprite(0, 45);
    }
    setViewMode(25, -1);
  }
  
  
  private static void updateTargetFrame()
  {
    int roll = GameCanvas.randomRange(0, 100);
    // Frame 394 is used when the elapsed minutes are unchanged, 395 or 396 when they have grown,
    // and from 397 otherwise.
    if (GameCanvas.lastElapsed == ObjectPool.getElapsedMinutes()) {
       GameCanvas.statusFrame = 394;
    } else if (GameCanvas.lastElapsed < ObjectPool.getElapsedMinutes()) {
       GameCanvas.statusFrame = (395 + roll / 50);
    } else {
       GameCanvas.statusFrame = (397 + roll / 33);
    }
    // On the first run, 395 is replaced by 396.
    if ((isFirstRun()) && ( GameCanvas.statusFrame == 395)) {
       GameCanvas.statusFrame = 396;
    }
     GameCanvas.hudFrameA = (400 +  GameCanvas.bonusA);
     GameCanvas.hudFrameB = (406 +  GameCanvas.bonusB);
  }
  
  
  public static void drawLoadingScreen()
  {
    boolean justFaded = false;
    nextStage();
    Display2.drawStatus(false, 0);
    // Stages are timed from lastTime: the intro frame appears at 2.8 s, the icons at 3.2 s, the
    // banner advances at 3.8 s and the status at 4.2 s.
    if ((System.currentTimeMillis() - GameCanvas.lastTime >= 3200L) && (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 2))
    {
      int iconStep = GameCanvas.actors[23].getWidth(0) << 1;
      int row = GameCanvas.gameMode == 2 ? 36 + GameCanvas.selectedSlot : GameCanvas.keyMap[GameCanvas.levelGroup][(GameCanvas.selectedSlot << 1) + 1];
      for (int icon = 0; icon < 3; icon++) {
        if ((icon != GameCanvas.menuChoice) || (!GameCanvas.skipAllowed)) {
          GameCanvas.drawSprite(23, GameCanvas.chunkData[row][icon] == 0 ? 0 : 1, 46 + iconStep * icon, 75);
        }
      }
      if ((GameCanvas.skipAllowed) && (GameCanvas.thirdSprite != null) && (!GameCanvas.thirdSprite.isDone())) {
        GameCanvas.thirdSprite.render();
      }
    }
    if (System.currentTimeMillis() - GameCanvas.lastTime >= 2800L)
    {
      if (!GameCanvas.fadeOut)
      {
        GameCanvas.fadeOut = true;
        justFaded = true;
      }
      GameCanvas.actors[40].draw(GameCanvas.graphics, GameCanvas.introFrame, 44, 104, 0, 0, 0);
    }
    int lastFrame = GameCanvas.bannerFrames - 1;
    if (System.currentTimeMillis() - GameCanvas.lastTime >= 3800L)
    {
      // The banner frame follows jumpTimer but never passes the last available frame.
      Display2.scheduleEvent(1, lastFrame, Math.min(GameCanvas.jumpTimer, ObjectPool.sumCounts(GameCanvas.actors[1], GameCanvas.bannerFrames) - 1), GameCanvas.pageIndex, 160);
      GameCanvas.jumpTimer += 1L;
    }
    else
    {
      Display2.scheduleEvent(1, lastFrame, 0L, GameCanvas.pageIndex, 160);
    }
    if (System.currentTimeMillis() - GameCanvas.lastTime >= 4200L)
    {
      refreshScreen();
      GameCanvas.drawStatus(355);
    }
    // justFaded holds the transition back until the call after fadeOut was first set.
    if ((GameCanvas.fadeOut) && (!GameCanvas.isTransitioning) && (!justFaded))
    {
      GameCanvas.isTransitioning = true;
      scheduleFrame(24);
      GameCanvas.jumpTimer = 3L;
      GameCanvas.pendingLoss = true;
    }
  }
  
  
  public static String getStatusText2()
  {
    String text;
    // Indices at or past the end of keyMap map to fixed strings. The last keyMap entry uses a
    // variant id and all others use an offset from 264.
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length + 5) {
      // A missing string becomes the text "null", the same as string conversion of null.
      return (text = GameCanvas.getString2(1014)) == null ? "null" : text;
    }
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length + 4) {
      return (text = GameCanvas.getString2(1015)) == null ? "null" : text;
    }
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length + 3) {
      return (text = GameCanvas.getString2(996)) == null ? "null" : text;
    }
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length + 2) {
      return (text = GameCanvas.getString2(1002)) == null ? "null" : text;
    }
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length + 1) {
      return (text = GameCanvas.getString2(305)) == null ? "null" : text;
    }
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length) {
      return (text = GameCanvas.getString2(995)) == null ? "null" : text;
    }
    if (GameCanvas.itemIndex == GameCanvas.keyMap.length - 1) {
      return (text = GameCanvas.getString2(300 + GameCanvas.statusVariant)) == null ? "null" : text;
    }
    return (text = GameCanvas.getString2(264 + GameCanvas.statusBase)) == null ? "null" : text;
  }
  
  
  public static void queueAction(int screen)
  {
    GameCanvas.clearKeyStates();
    // Command 1 makes the next runPendingCommand call ObjectPool.setScreen with this screen.
    GameCanvas.hintTimer = 1;
    GameCanvas.lastScreen = screen;
    GameCanvas.needsReset = true;
  }
  
 
  // Draws text, scrolling it inside a clip area when it is wider than the given width.
  public static void drawText(String text, int x, int y, int width, int height, int anchor)
  {
    GameCanvas.actors[0].setText(text, null);
    int textWidth = Actor.width;
    int align = anchor & 0xF0;
    GameCanvas.hasDrawn = false;
    drawAlignedText(text, x, y, anchor);
    GameCanvas.hasDrawn = true;
    int minX = x - textWidth;
    int maxX = x + width;
    // Text that fits is drawn a second time, now with hasDrawn set, and is not clipped.
    if (textWidth <= width)
    {
      drawAlignedText(text, x, y, anchor);
      return;
    }
    // The text scrolls from maxX down to just above minX and then wraps. With x 10, width 50 and
    // text 80 wide, the cycle is 130 frames: frame 0 draws at 60 and frame 129 at -69.
    int scrollX = maxX - (int)(GameCanvas.frameCounter % (maxX - minX));
    // The clip is saved here and restored after the scrolled draw, so later drawing is unaffected.
    GameCanvas.savedClipX = GameCanvas.clipLeft(GameCanvas.graphics);
    GameCanvas.savedClipY = GameCanvas.clipTop(GameCanvas.graphics);
    GameCanvas.savedClipW = GameCanvas.clipWidth(GameCanvas.graphics);
    GameCanvas.savedClipH = GameCanvas.clipHeight(GameCanvas.graphics);
    int clipX;
    if (GameCanvas.screenId == 88)
    {
      clipX = align == 16 ? x - width / 2 : x;
      GameCanvas.setClipRect(GameCanvas.graphics, clipX, y, width, height);
    }
    else
    {
      clipX = align == 16 ? x - width / 2 : x;
      GameCanvas.setClipRect(GameCanvas.graphics, clipX, y, width, height + 18);
    }
    // Screen 4 replaces the clip set above with a shorter one and draws an icon beside the text.
    if (GameCanvas.screenId == 4)
    {
      clipX = align == 16 ? x - width / 2 : x;
      GameCanvas.setClipRect(GameCanvas.graphics, clipX, y, width, height - 2);
      GameCanvas.drawSprite(15, GameCanvas.iconFrame, x - width / 2 - 2, y - 1);
    }
    drawAlignedText(text, scrollX, y, anchor);
    GameCanvas.setClipRect(GameCanvas.graphics, GameCanvas.savedClipX, GameCanvas.savedClipY, GameCanvas.savedClipW, GameCanvas.savedClipH);
  }
  
 
  public static boolean isBonusState(int state)
  {
    return (state == 9) && (GameCanvas.screenId == 3);
  }
  

  public static void invokeHandler(int index, int value)
  {
    // A negative index is ignored.
    if (index < 0) {
      return;
    }
    // damageTable holds pairs; the second entry of each pair is the handler.
    int handler = GameCanvas.damageTable[(index << 1) + 1];
    try
    {
      // A failure is printed and swallowed, so the caller always continues.
      GameCanvas.saveRecordSafely(handler, index, value);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
   public static int daysInMonth(int year, int month)
  {
    // Months are 1-based. Before August, odd months get 31 days; from August on, even months do.
    // So July (7) and August (8) both have 31, and September (9) has 30.
    int days = month % 2 == 1 ? 31 : 30;
    if (month >= 8) {
      days = month % 2 == 0 ? 31 : 30;
    }
    if (month == 2) {
      if (ObjectPool.isLeapYear(year)) {
        days = 29;
      } else {
        days = 28;
      }
    }
    return days;
  }
  
  public static String getLevelName()
  {
    String name;
    // Indices beyond keyMap give an empty name.
    if (GameCanvas.itemIndex >= GameCanvas.keyMap.length) {
      return "";
    }
    return (name = GameCanvas.getString2(60 +  GameCanvas.itemIndex)) == null ? "null" : name;
   }
}
