import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ComputerTurnTest {

	@Test
	void computerUnitsActThenPlayComesBack() throws Exception {
		Play p = Play.turn('0');
		agrX5 a = p.agr;
		int turn = a.trnCnt + a.rndCnt;
		p.keys("8");
		p.toTurn();
		assertTrue(a.trnCnt + a.rndCnt > turn);
		int acted = 0;
		for (int u = a.untGrp; u < a.dtaEnd; u++) {
			if (a.sid(u) != a.sidPoo && (a.valOut(u, a.UntAct) > 0 || a.valOut(u, a.UntCoo) != a.valOut(u, a.UntOri))) {
				acted++;
			}
		}
		assertTrue(acted > 0);
		p.close();
	}
}
