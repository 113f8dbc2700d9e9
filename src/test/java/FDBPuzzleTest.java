/*
 * Tests the game rules of FDBPuzzle by writing stage and block files into work/, restarting the
 * puzzle as the dialogs do with its timer stopped, placing a launched ball by hand and calling
 * step a fixed number of times. Coordinates assume the default 600×500 puzzle.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The game in the editor's window, stepped by hand with its timer stopped. */
class FDBPuzzleTest extends FDBTestBase {

	FDBPuzzle puzzle;

	// writes work files, restarts the puzzle as the dialogs do, and stops its timer
	void restart(String... nameAndText) throws Exception {
		// The arguments come as name/text pairs; an odd count would index past the end.
		for (int i = 0; i < nameAndText.length; i += 2) {
			Files.write(work(nameAndText[i]).toPath(), nameAndText[i + 1].getBytes());
		}
		run(() -> {
			frame.restartPuzzle(true);
			// The timer is stopped in the same event-thread task as the restart, so no automatic
			// step runs before the test's own steps.
			frame.puzzle.timer.stop();
		});
		puzzle = frame.puzzle;
	}

	// one ball in play at (x, y) going (dx, dy)
	FDBPuzzle.Ball ball(double x, double y, double dx, double dy) {
		// The click launches a ball, and the first ball in the list is then moved and aimed.
		puzzle.click();
		FDBPuzzle.Ball ball = puzzle.balls.get(0);
		ball.x = x;
		ball.y = y;
		ball.dx = dx;
		ball.dy = dy;
		return ball;
	}

	void steps(int n) {
		for (int i = 0; i < n; i++) {
			puzzle.step();
		}
	}

	@Test
	void closedWallReflectsAndOpenSideLosesTheBall() throws Exception {
		restart("s001.txt", "direction(true,false,false,false)", "b001.csv", "1,0,0,0,0\n0,0,0,0,0\n0,0,0,0,0");
		// A first direction of true leaves no bar on the top side.
		assertNull(puzzle.getBarRect(FDBPuzzle.UP));
		FDBPuzzle.Ball ball = ball(300, 100, 0, -1);
		steps(5);
		assertTrue(ball.dy > 0);
		ball.x = 40;
		ball.y = 350;
		ball.dx = -1;
		ball.dy = 0;
		// Moving the bar to y = 100 takes it away from the ball at y = 350, so the ball leaves by
		// the open left side.
		puzzle.mouseY = 100;
		steps(20);
		assertEquals(FDBPuzzle.READY, puzzle.state);
		assertEquals(4, puzzle.spare);
		assertEquals(1, puzzle.balls.size());

		// debug: a lost ball is not counted
		puzzle.debug = true;
		ball = ball(40, 350, -1, 0);
		steps(20);
		assertEquals(4, puzzle.spare);
	}

	@Test
	void barTurnsTheBallByPowerEffect() throws Exception {
		for (int power : new int[] {5, -5}) {
			restart("s001.txt", "power_effect(" + power + ")", "b001.csv", "1,0,0,0,0\n0,0,0,0,0\n0,0,0,0,0");
			// The bar is centred at x = 300 and the ball hits at 330. A positive power_effect
			// sends it right, a negative one sends it left.
			puzzle.mouseX = 300;
			FDBPuzzle.Ball ball = ball(330, 420, 0, 1);
			steps(5);
			assertTrue(ball.dy < 0);
			assertEquals(power > 0, ball.dx > 0);
		}
	}

	@Test
	void blockBreaksAfterItsHitsAndTheStageClearsAtClearRate() throws Exception {
		// The row "2,0,1" holds two blocks, the first needing two hits. Breaking it is 1 of 2
		// blocks, 50%, which meets clear_rate(50).
		restart("s001.txt", "clear_rate(50)\nitem_rate(0)", "b001.csv", "2,0,1");
		java.awt.geom.Rectangle2D.Double rect = puzzle.getBlockRect(0, 0);
		// Starting 12 pixels below the block and moving up, the ball hits it within two steps.
		FDBPuzzle.Ball ball = ball(rect.getCenterX(), rect.getMaxY() + 12, 0, -1);
		steps(2);
		assertEquals(1, puzzle.blocks[0][0]);
		assertTrue(ball.dy > 0);
		assertEquals(FDBPuzzle.PLAY, puzzle.state);
		ball.y = rect.getMaxY() + 12;
		ball.dy = -1;
		steps(2);
		assertEquals(0, puzzle.blocks[0][0]);
		assertEquals(10, puzzle.score);
		assertEquals(FDBPuzzle.CLEAR, puzzle.state);
		// The click after a clear moves on to stage 2 and keeps the score of 10.
		puzzle.click();
		assertEquals(2, puzzle.stage);
		assertEquals(10, puzzle.score);

		// a clear rate of 0 clears at once, and the last stage stays all clear
		restart("s000.txt", "stage_max(1)", "s001.txt", "clear_rate(0)");
		assertEquals(FDBPuzzle.ALL_CLEAR, puzzle.state);
		puzzle.click();
		assertEquals(FDBPuzzle.ALL_CLEAR, puzzle.state);
	}

	@Test
	void gameOverThenContinueOrStartAgain() throws Exception {
		// With ball_count(-2), the first lost ball on stages 2 and 3 ends the game.
		restart("s000.txt", "stage_max(3)", "s002.txt", "ball_count(-2)", "s003.txt", "ball_count(-2)");
		puzzle.startStage(2);
		ball(300, 440, 0, 1);
		steps(20);
		assertEquals(FDBPuzzle.OVER, puzzle.state);
		// With the default continue setting, the click restarts the same stage.
		puzzle.click();
		assertEquals(2, puzzle.stage);
		assertEquals(FDBPuzzle.READY, puzzle.state);

		// stage_continue(false) sends the player back to stage_start (2) with the score reset.
		restart("s000.txt", "stage_max(3)\nstage_start(2)\nstage_continue(false)");
		assertEquals(2, puzzle.stage);
		puzzle.startStage(3);
		ball(300, 440, 0, 1);
		steps(20);
		assertEquals(FDBPuzzle.OVER, puzzle.state);
		puzzle.click();
		assertEquals(2, puzzle.stage);
		assertEquals(0, puzzle.score);
	}

	@Test
	void lifeupScoreGivesASpareBall() throws Exception {
		restart("s001.txt", "lifeup_score(20)\nball_count(1)\nitem_rate(0)", "b001.csv", "1,1,1,1");
		FDBPuzzle.Ball ball = ball(0, 0, 0, -1);
		// Each block gives 10 points, so the score reaches 20 after block 1 and 40 after block 3,
		// and a spare is added at each.
		int[] spares = {1, 2, 2, 3};
		for (int c = 0; c < 4; c++) {
			ball.x = puzzle.getBlockRect(0, c).getCenterX();
			ball.y = puzzle.getBlockRect(0, c).getMaxY() + 12;
			ball.dy = -1;
			steps(2);
			assertEquals(spares[c], puzzle.spare, "after block " + c);
		}
	}

	@Test
	void aCaughtItemActsForTheRestOfTheStage() throws Exception {
		// A 100% drop rate with only the first ratio set makes every broken block drop that first
		// item kind.
		restart("s001.txt", "item_rate(100)\nitem_ratio(1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0)\n"
			+ "direction(true,false,true,true)", "b001.csv", "0\n0\n1\n1");
		java.awt.geom.Rectangle2D.Double rect = puzzle.getBlockRect(3, 0);
		// The ball starts 12 pixels above block row 3 and moves down into it.
		ball(rect.getCenterX(), rect.y - 12, 0, 1);
		steps(2);
		assertEquals(1, puzzle.items.size());
		assertEquals(FDBPuzzle.DOWN, puzzle.items.get(0).side);
		// The bar sits under the falling item so it is caught within 60 steps.
		puzzle.mouseX = (int) rect.getCenterX();
		steps(60);
		assertTrue(puzzle.items.isEmpty());
		assertEquals(125, puzzle.barLength, 0.001);
	}
}
