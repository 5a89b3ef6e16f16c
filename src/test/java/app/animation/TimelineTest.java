package app.animation;

import static org.junit.Assert.*;

import app.core.MidpTestBase;
import app.movement.MovePath;
import app.sprite.AnimSprite;
import org.junit.Before;
import org.junit.Test;

// animation 1: main sprite 20 (3 frames of 100 ms, frame 1 follows path 1), part sprite 21 (2 frames
// of 80 ms) played from frame 0; path 1 has 3 steps of 60 ticks
public class TimelineTest extends MidpTestBase {
    private Animation hit;
    private AnimSprite main;

    @Before
    public void load() {
        hit = Animation.loadAnimation(1);
        main = hit.mainSprite;
    }

    @Test
    public void spansAndOffsetsCountLinkedPartsBeforeTheirFrame() {
        // sumSpan adds the frames from the first index up to but not including the second: 0, 100
        // and 300 ms.
        assertEquals(0, hit.sumSpan(0, 0, main));
        assertEquals(100, hit.sumSpan(0, 1, main));
        assertEquals(300, hit.sumSpan(0, 3, main));
        // Each offset is the time at which that frame ends.
        assertArrayEquals(new int[] {100, 200, 300}, hit.computeOffsets(main));
        // Two part frames of 80 ms give 160, so frame 0 ends at 100 + 160 = 260.
        hit.frames[0].linksPart = true; // the 160 ms part now plays through before frame 1
        assertEquals(260, hit.sumSpan(0, 1, main));
        // The link on frame 0 lies outside frames 1 and 2 and adds nothing to their span.
        assertEquals(200, hit.sumSpan(1, 3, main));
        assertArrayEquals(new int[] {260, 360, 460}, hit.computeOffsets(main));
    }

    @Test
    public void extentIsTheLatestEndOfFramesPartsAndPaths() {
        // The path starts with frame 1 at 100 and runs 3 × 60 = 180 ticks, ending at 280.
        assertEquals(300, hit.computeExtent()); // part 0..160 and path 100..280 end inside the frames
        hit.frames[2].partIndex = 1;
        assertEquals(360, hit.computeExtent()); // the part from frame 2: 200 + 160
        hit.parts[0].sprite.frames[1].moveId = 1;
        // The part starts at 200, its frame 1 at 280, and the path ends 180 later at 460.
        assertEquals(460, hit.computeExtent()); // path 1 from that part's frame 1: 200 + 80 + 180
        hit.parts[0].sprite.frames[1].moveId = 0;
        hit.frames[0].linksPart = true; // the part from frame 2 now starts at 160 + 200, as its player does
        // The part starts at 160 + 200 = 360 and ends at 520.
        assertEquals(520, hit.computeExtent());
    }

    @Test
    public void pathStepsCoverTheirTicksFromTheStartAndNothingOutside() {
        MovePath path = hit.getMove(1);
        // getMove returns the same path object on the second call.
        assertSame(path, hit.getMove(1));
        assertEquals(180, path.totalTicks());
        // With the path starting at 100, ticks 100 to 159 are step 0, 160 to 219 step 1 and 220 to
        // 279 step 2. Ticks before 100 or from 280 on are outside every step.
        assertEquals(-1, path.findStepIndex(100, 99));
        assertEquals(0, path.findStepIndex(100, 100));
        assertEquals(0, path.findStepIndex(100, 159));
        assertEquals(1, path.findStepIndex(100, 160));
        assertEquals(2, path.findStepIndex(100, 279));
        assertEquals(-1, path.findStepIndex(100, 280));
    }

    @Test
    public void frameAtATimeFollowsThePlayOrderAndItsDurations() {
        assertEquals(300, main.getTotalDuration());
        assertEquals(0, main.findFrameAt(0, 0));
        assertEquals(0, main.findFrameAt(0, 99));
        assertEquals(1, main.findFrameAt(0, 100));
        assertEquals(2, main.findFrameAt(0, 299));
        assertEquals(-1, main.findFrameAt(0, 300));
        // With a start of 50, time 49 comes before the first frame, and 150 is 100 ms in, which is
        // frame 1.
        assertEquals(-1, main.findFrameAt(50, 49));
        assertEquals(1, main.findFrameAt(50, 150));
        // Only frames 2 and 0 play, 100 ms each; at 100 ms the second one, frame 0, is showing.
        main.setFrameOrder(new short[] {2, 0});
        assertEquals(200, main.getTotalDuration());
        assertEquals(0, main.findFrameAt(0, 100)); // the frame, not its place in the order
        assertEquals(-1, main.findFrameAt(0, 200));
    }
}
