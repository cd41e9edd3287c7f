/**
 * Maps elapsed time to a frame index for a timed frame sequence. The constructor's array holds a
 * repeat count at index 0, then one duration per frame, which become cumulative end times: {2,
 * 100, 50} gives ends {100, 150}, so a time of 120 into a cycle is frame 1. Once elapsed time
 * passes the total, currentFrame wraps it and counts repeats down. After the last repeat it stays
 * on the final frame, and a count of 0 loops forever.
 */
public final class FrameCycle {
  private long startTime = 0;
  protected int repeats = 0;
  protected int ends[] = null;
  protected int total = 0;

  protected FrameCycle(int cycles[]) {
    setDurations(cycles);
  }

  private void setDurations(int cycles[]) {
    repeats = cycles[0];
    total = 0;
    ends = new int[cycles.length - 1];

    for(int i = 0; i < cycles.length - 1; i++) {
      total += cycles[i + 1];
      ends[i] = total;
    }

    restart();
  }

  private void restart() {
    startTime = Device.currentTime();
  }

  private long totalDuration() {
    if(ends != null) {
      return ends[ends.length - 1];
    }
    else {
      return 0;
    }
  }

  public final int currentFrame() {
    int currentFrame = 0;

    if(ends != null) {
      long ct = Device.currentTime();

      if(startTime == 0) {
        startTime = ct;
      }

      long timeSinceStart = ct - startTime;

      if(timeSinceStart > ends[ends.length - 1]) {
        timeSinceStart %= totalDuration();
        startTime = ct - timeSinceStart;

        if(repeats > 0) {
          if(repeats == 1) {
            repeats = -1;
          }
          else {
            repeats--;
          }
        }
      }

      if(repeats != -1) {
        for(int i = 0; i < ends.length; i++) {
          if(ends[i] > timeSinceStart) {
            currentFrame = i;
            break;
          }
        }

      }
      else {
        currentFrame = ends.length - 1;
      }
    }

    return currentFrame;
  }
}
