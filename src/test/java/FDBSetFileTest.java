/*
 * Unit tests of FDBSetFile's "key(value)" line format, run with no window. They check that default
 * data survives a write and read, that bad lines keep the defaults, that stage data writes only
 * what differs from a base, and that an empty back_image() keeps a removed image removed.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/** The stage file format that every dialog and the game rest on. */
class FDBSetFileTest {

	static String[] lines(String data) {
		// Splitting on BR matches how the data strings are joined.
		return data.split(FDBFileIO.BR);
	}

	@Test
	void defaultDataRoundTripKeepsEveryField() {
		FDBSetFile set = new FDBSetFile(null);
		set.lifeupScore = 300;
		set.powerEffect = -3;
		set.ballCount = -2;
		set.ballColor = new Color(1, 2, 3);
		set.direction[3] = true;
		set.backImage = "back/a.gif";
		set.itemRatio[9][0] = 7;
		set.gStageMax = 4;
		set.gStageContinue = false;
		set.gPremiumPage = "omake.html";
		FDBSetFile back = new FDBSetFile(null);
		back.setDefaultData(lines(set.getDefaultDataString()));
		assertEquals(set.getDefaultDataString(), back.getDefaultDataString());
		assertEquals(new Color(1, 2, 3), back.ballColor);
		assertTrue(back.direction[3]);
		assertEquals(7, back.itemRatio[9][0]);
		assertEquals("omake.html", back.gPremiumPage);
		// Changed data fails the first-default check, while the first-default string passes it.
		assertFalse(FDBSetFile.checkFirstDefaultData(lines(set.getDefaultDataString())));
		assertTrue(FDBSetFile.checkFirstDefaultData(lines(set.getFirstDefaultDataString())));

		// an unknown or broken line leaves the defaults
		back.setDefaultData(new String[] {"ball_speed(x)", "nothing(1)", "ball_radius"});
		assertEquals(15, back.ballSpeed);
		assertEquals(10, back.ballRadius);
	}

	@Test
	void stageDataHoldsOnlyTheDifferenceAndARemovedImage() {
		FDBSetFile base = new FDBSetFile(null);
		base.setDefaultData(new String[] {"back_image(back/a.gif)", "stage_max(3)"});
		FDBSetFile stage = new FDBSetFile(null);
		// The stage takes ball_speed from its own data and back_image from the base.
		stage.setStageData(new String[] {"ball_speed(20)", "stage_max(9)"}, false, base);
		assertEquals(20, stage.ballSpeed);
		assertEquals("back/a.gif", stage.backImage);
		stage.backImage = null;
		String data = stage.getStageDataString(base);
		// The written stage data leaves out stage_max. An empty back_image() records that the
		// base's image was removed, so reading it back gives null rather than back/a.gif.
		assertEquals("ball_speed(20)" + FDBFileIO.BR + "back_image()" + FDBFileIO.BR, data);
		stage.setStageData(lines(data), false, base);
		assertNull(stage.backImage);
	}
}
