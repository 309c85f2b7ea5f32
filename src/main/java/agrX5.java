/*
 * Runs a hex-map maneuver war game as an AWT applet, set up here with two sides. All scenario and
 * live state is held as comma-separated text rows in mapRows: terrain, side areas and sectors per
 * hex, unit shapes, unit types, allies, sides and units, and init saves the row where each block
 * starts. Control is a resumable state machine. phase1..phase4 name the active handler at each
 * nesting level and step1..step4 its position; each handler resets its step when entered fresh and
 * returns after a txt prompt, so the next keyIn or repaint calls go() to resume it. Helpers pass
 * extra results through shared scratch fields (t?N, flagT?N, elmNum, tmpStr), and callers often
 * read such a field right after the call that set it.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class agrX5 extends Applet {

	/**
	 * Each phaseN names the handler running at nesting level N, or holds Nah (0) when that level
	 * is idle. go() and keyIn test phase4, phase3, phase2 and then phase1, so a nested handler
	 * keeps control until it clears its own phase and calls go().
	 */
	int phase1 = 1; // overall game phase
	int phase2; // unit phase
	int phase3; // board and attack phase
	int phase4; // report phase
	int phase5;

	/**
	 * stepN is where the level-N handler resumes. Handlers bump it before they prompt, so the
	 * answering key lands on the next case. reTrd lowers the innermost active step by one, so a
	 * repaint re-issues the last prompt.
	 */
	int step1 = 1;
	int step2, step3, step4, step5;

	// outermost phases
	static final int Sho4th = 1;
	static final int UseOpt = 2;
	static final int ChgFrc = 3;
	static final int BegTrn = 4;
	static final int NxtAly = 5;
	static final int PikPts = 6;
	static final int PikUnt = 7;
	static final int OprUnt = 8;
	static final int EndGam = 9;

	// unit selection
	static final int MacPik = 1;
	static final int UsrPik = 2;
	static final int MacMov = 3;
	static final int UsrMov = 4;
	static final int MacAtk = 5;
	static final int UsrAtk = 6;

	// board and attack
	static final int ChgBd = 1;
	static final int AtkVs = 2;
	static final int HitVs = 3;

	// report
	static final int Rpt = 1;

	/**
	 * bdSiz derives every other size from this value; chgBd clamps new values to 1..20.
	 */
	int hlfSqHt = 8; // primary parm to grid sizes

	int hlfSqWd // half hex horizontal
			, sqWd // full hex ..
			, sqHt // .. vertical
			, linWd // line width
			, pixWd // pixel
			, bdWd // board
			, bdHt // ..
			, ioWd // io window
			, ioHt // ..
			, zonWd // input field zone
			, lblWd // label char width
			, lblHt // ..
			;

	int bdrWd = 1;

	Font ltr; // letter
	int ltrPt // .. point size
			, typHt // typeface height
			;

	/**
	 * fitStr treats this exact text specially: it also shrinks the font until the line height fits
	 * in sqHt.
	 */
	static final String startPrompt = "start: Ent ";

	static final int Neg = -1;
	/**
	 * X splits an UntAct code. The tens hold the action type (atkVs adds X * atkTyp) and the ones
	 * hold the movement used, so 43 means fire (Fir = 4) after three moves.
	 */
	static final int X = 10;
	/**
	 * A hex coo is C * column + row, with both parts 1-based, so column 9, row 10 is 910. isHex
	 * accepts columns 1..mapColWd and rows 1..mapRowHt.
	 */
	static final int C = 100;
	/**
	 * Digits are stored as characters offset from Asc0, and dij reverses that. Values above 9,
	 * such as sector weights up to 72 or die faces up to 12, become the characters after '9'.
	 */
	static final int Asc0 = '0';

	/**
	 * Palette indexed 0..9 by the hues slots, the ally colour fields and linHue.
	 */
	static final Color[] StdHue = {
			Color.black,
			Color.magenta,
			Color.red,
			Color.orange,
			Color.yellow,
			Color.green,
			Color.cyan,
			Color.blue,
			Color.lightGray,
			Color.white
	};

	/**
	 * Maps a colour slot (BdBkg..BryLin) to a StdHue index; index 0 is unused. For example
	 * hue(MapBkg) reads hues[7] = 6 and returns StdHue[6], cyan.
	 */
	int[] hues = { 0, 0, 6, 9, 0, 4, 0, 6, 0, 0, 8 }; // slots assigned 1..10

	static final int BdBkg = 1;
	static final int BdBdr = 2;
	static final int BrfFgd = 3; // text foreground
	static final int BrfBkg = 4; // .. background
	static final int LblFgd = 5; // map labels
	static final int LblBkg = 6; // .. background
	static final int MapBkg = 7; // map hex fill
	static final int MapFgd = 8; // hex dot
	static final int MapLin = 9; // hex lines
	static final int BryLin = 10; // sector boundary

	static final Color[] highlightHue = {
			new Color(200, 200, 100).brighter()
	};

	int linHue; // index into StdHue

	/**
	 * curSide2, viewSide and agrSid hold side row indexes inside the sidPoo block, not side
	 * values. curSide instead holds an area digit, which shoHex highlights while useOpt offers
	 * areas. A viewSide of 0 makes obs return 0, so shoUnt draws no unit.
	 */
	int curSide, curUnit, srcUnit, tgtUnit, atkSrc, atkTgt, curAlly, curSide2, viewSide, allyCount, sideCount, knownFr,
			secLen, sideTotal, sideLost, oppTotal, oppLost;
	static final int SecCtl = 0, SecWgt = 1, ObsEn = 2; // sector code slots
	static final int MidWgt = 36; // middle of the sector weight scale 0..72
	/**
	 * Search flags for nxtUnt and locUnt. Mac, Usr, Emy, Aly (3) or Any select the owner test;
	 * adding Set adds the able-to-act test, Out lets dead units match, and Vis on top keeps only
	 * units curSide2 observes. So Vis + Emy = 17 means observed live enemies.
	 */
	static final int Mac = 0, Usr = 1, Emy = 2, Any = 4, Set = 5, Out = 10, Vis = 15;
	int secCount, tgtSec, srcCoo, tgtCoo, tgtTer, losDst, losStp, losRis, losRun, losDrp, losTri, losRol, mapWd,
			mapHt, mapTop, mapBtm, mapLft, mapRgt, topCooCol = 1, // hex coo of top left col
			topCooRow = 1, // top row
			mapColWd = 21, // map column width (hexes)
			mapRowHt = 15 // map row height (hexes)
			;
	boolean isObs, isSee, isAgr, isSec, isPts, isBry, isAi;

	/**
	 * Terrain classes returned by hexTer: Ope, Rgh, Cbr, and Cbr + Rgh (3) for a rough hex holding
	 * the CBR marker.
	 */
	static final int Ope = 0, Rgh = 1, Cbr = 2, Trj = 8;
	/**
	 * Markers appended to a hex's terrain field: cbrCode by a missile launch, ptsCode by pikPts.
	 * begTrn strips every ptsCode at the start of each turn.
	 */
	static final char cbrCode = 'N', ptsCode = 'P';
	/**
	 * movUnt reads the two characters beside the move direction's digit in this cycle as the
	 * flanking directions. A move in direction 4 finds '4' at index 3 and checks directions 2 and
	 * 6.
	 */
	static final String sideCycle = "31246531";
	/**
	 * isBy arguments above 6 are sums of these tests, checked from the largest. 30 asks for empty
	 * non-CBR neighbours; 110 also requires the forward test.
	 */
	static final int Vac = 10, Ord = 20, Bdr = 40, Fwd = 80;

	char colChar;
	boolean flagA1, flagB1, flagA2, flagB2, flagC2, flagA3, flagB3, flagTA4, flagTB4, flagTA5, flagTB5, flagTA6, flagTB6,
			flagTA7, flagTA8, flagTB8, flagTC8, flagTA9;

	/**
	 * Scratch values for the level-N handlers: sa1.. for phase1, sa2.. for phase2, and so on.
	 * Being fields, they keep their values while a handler waits for input and resumes at a later
	 * step.
	 */
	int sa1, sb1, sc1, sd1, se1, sf1, sg1, sh1, si1, sj1, sk1;
	int sa2, sb2, sc2, sd2, se2, sf2, sg2, sh2, si2, sj2;
	int sa3, sb3, sc3, sd3, se3, sf3;
	int sa4, sb4, sc4, sd4;
	/**
	 * Scratch for helpers, grouped by call depth: t?3 for nxtUnt, t?4 for locUnt, movUnt and
	 * shoFrc, down to t?9 for geometry and parsing. Several helpers leave extra results here.
	 * cooOcc leaves the found unit in tC7, valOut its number in tC9, and locCoo the hex centre in
	 * tE9/tF9.
	 */
	int tA3;
	int tB3;
	int tA4, tB4, tC4, tD4, tE4, tF4, tG4, tH4;
	int tA5, tB5, tC5, tD5, tE5, tF5, tG5, tH5, tI5, tJ5, tK5;
	int tA6, tB6, tC6, tD6, tE6, tF6, tG6, tH6, tI6, tJ6, tK6, tL6;
	int tA7, tB7, tC7, tD7, tE7, tF7, tG7, tH7, tI7, tJ7, tK7, tL7;
	int tA8, tB8, tC8, tD8, tE8, tF8, tG8, tH8, tI8, tJ8, tK8, tL8, tM8;
	int tA9, tB9, tC9, tD9, tE9, tF9, tG9, tH9, tI9, tJ9;

	/**
	 * Live units counted per side value in nxtAly, index 1..cnt1Len.
	 */
	int cnt1Len = 10;
	int[] cnt1 = new int[cnt1Len + 1]; // live units by side
	int secWgtLen = 10;
	int[] secWgt = new int[secWgtLen + 1]; // sector weighting
	/**
	 * isBy fills slots 1..6, one per direction; vicScn fills slots 1..maxDst, one per ring.
	 */
	int scanLen = 10;
	int[] scanBuf = new int[scanLen + 1]; // results of hex scans

	StringBuffer strA1 = new StringBuffer(), strB1 = new StringBuffer();
	StringBuffer msg = new StringBuffer();
	StringBuffer strA3 = new StringBuffer(), strB3 = new StringBuffer();
	StringBuffer rptText = new StringBuffer(), rptHead = new StringBuffer(), rptTail = new StringBuffer();
	StringBuffer strA5 = new StringBuffer(), strA7 = new StringBuffer(), strB7 = new StringBuffer();
	StringBuffer strA8 = new StringBuffer(), tmpStr = new StringBuffer(), insBuf = new StringBuffer();

	/**
	 * secCodes holds one entry of secLen characters per sector. In order: the control side value
	 * ('/' reads as -1 until set, 0 for mixed), the weight, the ObsEn slot, one unit count per
	 * side value, then a comma. endGam prints it.
	 */
	StringBuffer inputBuf = new StringBuffer(), dieBuf = new StringBuffer(), aimDice = new StringBuffer(),
			secCodes = new StringBuffer(), ptsCount = new StringBuffer(), trnLog = new StringBuffer(),
			endReason = new StringBuffer();

	/**
	 * Separates fields in every mapRows record, and the parts of an rpt message or of trnLog.
	 */
	char divChar = ','; // delimits data elements
	/**
	 * Start rows of the blocks in mapRows. Each block ends where the next begins, and the units
	 * end at dtaEnd. With the rows in init, aoMap is 3, sidHex 18, secHex 33, untImg 48, untPoo
	 * 60, alyPoo 67, sidPoo 69, untGrp 71 and dtaEnd 107.
	 */
	int aoMap, sidHex, secHex, untImg, untPoo, alyPoo, sidPoo, untGrp, spareA, spareB, begElm, endElm, elmNum, begDiv,
			endDiv, dtaEnd;

	/**
	 * Rows 1..rowArySize are allocated. init fills rows up to dtaEnd - 1, and nxtUnt appends one
	 * more row at dtaEnd when the game ends.
	 */
	int rowArySize = 120;
	StringBuffer[] mapRows = new StringBuffer[rowArySize + 1];

	/**
	 * secSize[n] counts the hexes of sector n, which secCoo uses to pick a hex. With the sector
	 * map in init, each of the nine sectors has 7 by 5 = 35 hexes.
	 */
	static final int secMax = 20;
	int[] secSize = new int[secMax + 1]; // hexes per sector

	// fields of unit type rows (untPoo)
	static final int BasId = 1;
	static final int BasTyp = 2;
	static final int BasRng = 3;
	static final int BasStr = 4;
	static final int BasFnc = 5; // function

	// fields of ally rows (alyPoo)
	static final int AlyId = 1;
	static final int AlyVal = 2;
	static final int AlyBkg = 3; // ally background
	static final int AlyFgd = 4; // .. foreground
	static final int AlySid = 5; // side value
	static final int AlyCtl = 6; // ally control: 0 computer, 1 player

	// fields of side rows (sidPoo)
	static final int SidId = 1; // side name
	static final int SidVal = 2; // side value
	static final int SidLoc = 3; // area code on the side map

	// fields of unit rows (untGrp)
	static final int UntAly = 1;
	static final int UntTyp = 2;
	static final int UntRng = 3;
	static final int UntStr = 4;
	static final int UntCoo = 5;
	static final int UntOri = 6; // coo at start of turn
	/**
	 * Besides the X split, Imm (9) marks a unit frozen for the turn, and 60 (X * Sup) marks a
	 * supply unit that has given support. macPik adds 140 to units it passes over, which keeps
	 * them out of Set searches until it removes the 140 again.
	 */
	static final int UntAct = 7; // action used
	/**
	 * One digit per side value: 0 unseen, 1 seen, 2 contact lost since last seen, 9 detected but
	 * unidentified. obs returns 1 for the unit's own side without reading this field.
	 */
	static final int UntObs = 8; // observation code per side

	/**
	 * A UntAct equal to Dug (no action yet) counts as dug in, for defence and ambush. Zoc is the
	 * extra movement that a flanking enemy costs.
	 */
	static final int Dug = 0, Imm = 9, Zoc = 4;

	int atkTyp;
	/**
	 * Action types. atkVs records those below Ada in the acting unit's UntAct; Ada, Ctm and Hit
	 * are follow-up losses.
	 */
	static final int Mov = 0, Amb = 1, Ast = 2, Atk = 3, Fir = 4, Lch = 5, Sup = 6, Rpl = 7, Stk = 8, Rcn = 9,
			Dcn = 10, Pts = 11, Ada = 12, Ctm = 13, Hit = 14;

	int untOpt;
	/**
	 * For untOpt, 1..6 is a move direction, Use (7) a special function, and Hlt (8) ends the
	 * ally's picks. Tec..Spt are unit type values matching BasTyp and UntTyp. Unk and Nuc select
	 * the shape rows for unidentified units and CBR hexes.
	 */
	static final int Nah = 0, Use = 7, Hlt = 8, Tec = 0, Msl = 1, Air = 2, Aty = 3, Arm = 4, Inf = 5, Spt = 6,
			Unk = 9, Nuc = 10;
	static final int Inv = 0, Obs = 1, Fix = 2;

	int trnAlt;
	static final int Sid = 1, Unt = 2, Aly = 3;

	/**
	 * With aggressor rules on, trnCnt counts turns until an aggressor is known, and rndCnt counts
	 * rounds after that.
	 */
	int trnCnt, // turns
			rndCnt, // rounds
			agrSid, // aggressor side
			aiOfn, // computer offense level
			basHit, hlfDie, dieFac = 10; // die faces 6..12
	/**
	 * isDef and isRgh feed the attack modifiers, isHit carries a result from atkVs to hitVs, and
	 * nxtUnt raises isEnd when the game is over.
	 */
	boolean isMac, isAly, isDef, isRgh, isCbr, isHit, isEnd;

	boolean isTst = false;

	/**
	 * keyChar5 holds the raw key that keyIn reads. keyIn copies it into the keyChar of the
	 * innermost active level and resets the others to '?'.
	 */
	char keyChar1, keyChar2, keyChar3, keyChar4, keyChar5; // see keyIn() & go()

	/**
	 * isKey is true after a key and false after a txt call, which lets usrPik tell a fresh key
	 * from a redraw. isLin stays true while a line is being typed.
	 */
	boolean isKey, isLin; // first key, line input
	/**
	 * txtX and txtY locate the last prompt, txtTyp is its type digit and argLg its full length.
	 * txtCodLg is the three code characters that precede the text.
	 */
	int inpVal, // input value
			txtX, txtY, txtTyp, argLg, txtCodLg = 3;
	StringBuffer lineBuf = new StringBuffer();

	/**
	 * Builds every data block as text rows. It then counts hexes per sector, marks all units as
	 * seen by all sides and sizes the board. The order of the eq calls fixes the block indexes, so
	 * inserting a row shifts every later block.
	 */
	public void init() {

		addKeyListener(new agrX5KeyListener(this));

		// Index 0 is left unallocated; row indexes start at 1.
		for (sa1 = 1; sa1 <= rowArySize; sa1++) {
			mapRows[sa1] = new StringBuffer();
		}

		sa1 = 1;
		spareA = sa1++;
		spareB = sa1++;

		// terrain per hex, one row per map row
		aoMap = sa1;
		// One row per map row and one comma field per column. hexTer treats a field starting with
		// 1..6 as rough, and shoHex draws ridge lines toward each direction digit 1..6 in it. So
		// '25' is rough, with lines toward directions 2 and 5.
		eq(sa1++, ",,,,,,,,,,,,,,,25,25,25,25,26,16");
		eq(sa1++, ",,,,,25,26,16,,,,,,45,25,25,25,25,25,26,16");
		eq(sa1++, ",,,45,25,25,26,14,14,,,,,34,45,45,25,25,25,26,16");
		eq(sa1++, ",,,34,45,5,2,23,34,,,,,34,34,34,45,45,25,,16");
		eq(sa1++, ",,,36,36,15,25,25,23,,,,,34,34,34,34,34,,,");
		eq(sa1++, ",,,,16,15,25,,,,,,,34,34,34,34,34,,,");
		eq(sa1++, ",,,,,,,,,,,,,34,34,3,34,34,,,");
		eq(sa1++, ",,,,,,,,,,,,,36,36,15,23,23,,,");
		eq(sa1++, ",,,25,26,16,,,,,,,,,16,15,25,,,,");
		eq(sa1++, ",,45,45,26,16,16,14,,,,,,,,,,,,,");
		eq(sa1++, ",,34,34,46,12,14,34,,,,,,,,,,,,,");
		eq(sa1++, ",,34,36,35,25,23,23,,,,,,,,,,,,,");
		eq(sa1++, ",,36,16,15,25,25,,,,,,,,,,,,,,");
		eq(sa1++, ",,,,15,,,,,,,,,,,,,,,,");
		eq(sa1++, ",,,,,,,,,,,,,,,,,,,,");
		sideCount = 2;

		// One digit per side (index = side row - sidPoo), counting the partisans that side may
		// place. atkVs raises it and pikPts spends it.
		ptsCount.setLength(0);
		for (sb1 = 1; sb1 <= sideCount; sb1++) {
			ptsCount.append('0');
		}

		// side area per hex
		sidHex = sa1;
		// Area digits that match a side's SidLoc. The '0' column is border and belongs to no side,
		// so mapSid returns 0 there.
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");
		eq(sa1++, "111111111102222222222");

		// sector per hex
		secCount = 9;
		secHex = sa1;
		// Sectors 1..9 in blocks 7 columns wide and 5 rows high. begTrn's victory test groups
		// sectors 1-3, 4-6 and 7-9, which are the left, middle and right blocks here.
		eq(sa1++, "111111144444447777777");
		eq(sa1++, "111111144444447777777");
		eq(sa1++, "111111144444447777777");
		eq(sa1++, "111111144444447777777");
		eq(sa1++, "111111144444447777777");
		eq(sa1++, "222222255555558888888");
		eq(sa1++, "222222255555558888888");
		eq(sa1++, "222222255555558888888");
		eq(sa1++, "222222255555558888888");
		eq(sa1++, "222222255555558888888");
		eq(sa1++, "333333366666669999999");
		eq(sa1++, "333333366666669999999");
		eq(sa1++, "333333366666669999999");
		eq(sa1++, "333333366666669999999");
		eq(sa1++, "333333366666669999999");

		// unit and marker shapes as pen moves
		untImg = sa1;
		eq(sa1++, "!./ 40 .0 03");
		eq(sa1++, "!1. 02 !/. 01 !/0 01 !10 02 !.- 01");
		eq(sa1++, "!0/ 22 !,0 2. !/1 11 1/");
		eq(sa1++, "!0. 02 !/0 02 !20 0.");
		eq(sa1++, "!.0 01 30 1/ 0/ -0 /1");
		eq(sa1++, "!.. 44 !0, ,4");
		eq(sa1++, "!// 1/ 04 /0 20 00");
		eq(sa1++, "!// 1/ 10 /0 11 01 .2 20 00");
		eq(sa1++, "!/. 20 00 /2 00 11 01 .0");
		eq(sa1++, "");
		eq(sa1++, "!// 20 11 ,0 11 20 !/- 22 .2 .. 2.");
		eq(sa1++, "!-1 0. 2. 20 22 02 .2 .0 ..");

		// unit types: id, type, range, strength, functions
		untPoo = sa1;
		// pri finds a unit's row here by matching BasTyp with its UntTyp. The number after ' p' in
		// the function text is the partisan search chance that atkVs uses.
		eq(sa1++, "Tec,0,1,1,decon p5");
		eq(sa1++, "Msl,1,1,1,nuke p2");
		eq(sa1++, "Air,2,0,3,bomb recon p3");
		eq(sa1++, "Aty,3,3,2,fire p4");
		eq(sa1++, "Arm,4,3,3, p3");
		eq(sa1++, "Inf,5,2,2,repl p4");
		eq(sa1++, "Spt,6,2,1,repl sup p5");

		// allies: id, value, background, foreground, side, control
		alyPoo = sa1;
		// AlyVal is what unit rows name in UntAly. AlyBkg and AlyFgd are StdHue indexes for the
		// unit box, and AlySid names a SidVal.
		eq(sa1++, "nil,1,9,0,1,1");
		eq(sa1++, "nil,2,0,9,2,0");

		// sides: name, value, area
		sidPoo = sa1;
		eq(sa1++, "Player,1,1");
		eq(sa1++, "Computer,2,2");

		// units: ally, type, range, strength, coo, start coo, action, observation
		untGrp = sa1;
		// Unit rows start at their type's full range and strength, and UntOri copies UntCoo.
		// UntObs is rewritten below and again in chgFrc.
		eq(sa1++, "1,0,1,1,910,910,0,0");
		eq(sa1++, "1,1,1,1,911,911,0,0");
		eq(sa1++, "1,2,0,3,912,912,0,0");
		eq(sa1++, "1,3,3,2,913,913,0,0");
		eq(sa1++, "1,4,3,3,914,914,0,0");
		eq(sa1++, "1,5,2,2,1010,1010,0,0");
		eq(sa1++, "1,6,2,1,1011,1011,0,0");
		eq(sa1++, "1,6,1,1,1012,1012,0,0");
		eq(sa1++, "1,6,0,1,1013,1013,0,0");
		eq(sa1++, "1,1,1,1,1014,1014,0,0");
		eq(sa1++, "1,1,1,1,1015,1015,0,0");
		eq(sa1++, "1,1,1,1,808,808,0,0");
		eq(sa1++, "1,1,1,1,809,809,0,0");
		eq(sa1++, "1,1,1,1,810,810,0,0");
		eq(sa1++, "1,1,1,1,811,811,0,0");
		eq(sa1++, "1,1,1,1,812,812,0,0");
		eq(sa1++, "1,1,1,1,813,813,0,0");
		eq(sa1++, "1,1,1,1,814,814,0,0");
		eq(sa1++, "2,0,1,1,1401,1401,0,0");
		eq(sa1++, "2,1,1,1,1402,1402,0,0");
		eq(sa1++, "2,2,0,3,1403,1403,0,0");
		eq(sa1++, "2,3,3,2,1404,1404,0,0");
		eq(sa1++, "2,4,3,3,1405,1405,0,0");
		eq(sa1++, "2,5,2,2,1406,1406,0,0");
		eq(sa1++, "2,6,2,1,1407,1407,0,0");
		eq(sa1++, "2,6,1,1,1408,1408,0,0");
		eq(sa1++, "2,6,0,1,1409,1409,0,0");
		eq(sa1++, "2,1,1,1,1410,1410,0,0");
		eq(sa1++, "2,2,0,3,1411,1411,0,0");
		eq(sa1++, "2,3,3,2,1412,1412,0,0");
		eq(sa1++, "2,4,3,3,1413,1413,0,0");
		eq(sa1++, "2,5,2,2,1414,1414,0,0");
		eq(sa1++, "2,6,2,1,1415,1415,0,0");
		eq(sa1++, "2,6,1,1,1310,1310,0,0");
		eq(sa1++, "2,6,0,1,1311,1311,0,0");
		eq(sa1++, "2,0,1,1,1312,1312,0,0");
		dtaEnd = sa1;

		// Count each sector's hexes by reading the sector digit of every column in every sector
		// row.
		for (sa1 = secHex; sa1 < untImg; sa1++) {
			for (sb1 = 0; sb1 < mapColWd; sb1++) {
				secSize[dij(mapRows[sa1], sb1)]++;
			}
		}
		// Every unit starts seen by every side ('1' per side), so all units show until chgFrc
		// resets the codes.
		colChar = 1 + Asc0;
		strA1.setLength(0);
		for (sa1 = 1; sa1 <= sideCount; sa1++) {
			strA1.append(colChar);
		}
		for (sa1 = untGrp; sa1 < dtaEnd; sa1++) {
			dtaIn(sa1, UntObs, str(strA1));
		}

		// Both start at the first side row, so setup is viewed from that side.
		viewSide = curSide2 = sidPoo;

		bdSiz();
	}

	/**
	 * Each repaint takes the focus for key input and redraws everything via reTrd, which also
	 * re-issues the pending prompt.
	 */
	public void paint(Graphics g) {
		requestFocus();
		reTrd();
	}

	/**
	 * Redraws board, map and units, then steps the innermost active level back one step, so go()
	 * re-runs the step that issued the current prompt. A step of 1 is left alone because that case
	 * starts the handler afresh.
	 */
	void reTrd() {
		shoBd();
		shoMap();
		shoFrc();
		if (phase5 > 0) {
			if (step5 > 1) {
				step5--;
			}
		} else if (phase4 > 0) {
			if (step4 > 1) {
				step4--;
			}
		} else if (phase3 > 0) {
			if (step3 > 1) {
				step3--;
			}
		} else if (phase2 > 0) {
			if (step2 > 1) {
				step2--;
			}
		} else if (step1 > 1) {
			step1--;
		}
		go();
	}

	/**
	 * Handles one key, held in keyChar5. While a line is open it echoes or edits lineBuf and waits
	 * for Enter; otherwise it records the key for the active level and resumes with go().
	 */
	void keyIn() {
		isKey = true;
		Graphics g = getGraphics();
		// Measure the text now on the prompt line, so the background fill erases it before a new
		// echo is drawn.
		tA8 = g.getFontMetrics(ltr).stringWidth(str(lineBuf).substring(txtCodLg));
		g.setColor(hue(BrfBkg));
		g.fillRect(txtX, txtY - typHt * 3 / 4, tA8, typHt - 1);

		if (isLin) {
			if (keyChar5 == '\n') {
				isLin = false;
				// argLg is the length of the whole prompt, so after Enter lineBuf keeps only what
				// was typed.
				eq(lineBuf, str(lineBuf).substring(argLg));
				if (txtTyp == 4) {
					// Type 4 prompts take digits only; an empty answer reads as 0.
					inpVal = str(lineBuf).equals("") ? 0 : Integer.parseInt(str(lineBuf));
				}
			} else {
				if (keyChar5 == '\b') { // Bksp
					// Backspace never removes characters of the prompt itself.
					inputBuf.setLength(Math.max(argLg, inputBuf.length() - 1));
				} else if (txtTyp != 4 || "0123456789".indexOf(keyChar5) >= 0) {
					inputBuf.append(keyChar5);
				}
				eq(lineBuf, inputBuf);
				g.setColor(hue(BrfFgd));
				g.setFont(ltr);
				g.drawString(str(lineBuf).substring(txtCodLg), txtX, txtY);
			}
		}

		if (txtTyp == 2) {
			// For a single-key prompt, inpVal is the key's code minus '0', so '3' gives 3 and a
			// letter gives more than 9. Enter gives 0.
			inpVal = keyChar5 == '\n' ? 0 : keyChar5 - Asc0;
		}

		keyChar4 = keyChar3 = keyChar2 = keyChar1 = '?';

		// Only the innermost active level receives the key, so each handler reads a keyChar set
		// for it by this key.
		if (phase5 == 0) {
			if (phase4 > 0) {
				keyChar4 = keyChar5;
			} else if (phase3 > 0) {
				keyChar3 = keyChar5;
			} else if (phase2 > 0) {
				keyChar2 = keyChar5;
			} else {
				keyChar1 = keyChar5;
			}
		}
		// While a line is still open, go() is held back until Enter closes it.
		if (!isLin) {
			go();
		}
	}

	/**
	 * The tests run from phase4 inward to phase1, so the deepest active handler resumes first. A
	 * nested handler returns control by setting its phase to Nah and calling go().
	 */
	void go() {
		if (phase4 == Rpt) {
			rpt("");
		} else if (phase3 == ChgBd) {
			chgBd();
		} else if (phase3 == AtkVs) {
			atkVs();
		} else if (phase3 == HitVs) {
			hitVs(0, "");
		} else if (phase2 == MacPik) {
			macPik();
		} else if (phase2 == UsrPik) {
			usrPik();
		} else if (phase2 == MacMov) {
			macMov();
		} else if (phase2 == UsrMov) {
			usrMov();
		} else if (phase2 == MacAtk) {
			macAtk();
		} else if (phase2 == UsrAtk) {
			usrAtk();
		} else if (phase1 == Sho4th) {
			sho4th();
		} else if (phase1 == UseOpt) {
			useOpt();
		} else if (phase1 == ChgFrc) {
			chgFrc();
		} else if (phase1 == BegTrn) {
			begTrn();
		} else if (phase1 == NxtAly) {
			nxtAly();
		} else if (phase1 == PikPts) {
			pikPts();
		} else if (phase1 == PikUnt) {
			pikUnt();
		} else if (phase1 == OprUnt) {
			oprUnt();
		} else {
			endGam();
		}
	}

	// title page
	void sho4th() {
		if (phase1 != Sho4th) {
			step1 = 1;
		}
		switch (step1) {
		case 1:
			phase1 = Sho4th;
			step1++;
			break;
		case 2:
			break;
		case 3:
			txt("011");
			shoMap();
			useOpt();
			return;
		default:
			return;
		}

		// The card is three quarters of the map height wide, centred horizontally and placed one
		// hex height below the top.
		se1 = mapHt * 3 / 4;
		sa1 = (mapWd - se1) / 2;
		sb1 = sqHt;
		Graphics g = getGraphics();

		g.setColor(highlightHue[0]);
		g.fillRect(sa1, sb1, se1, mapHt - 5);

		g.setColor(StdHue[0]);
		g.drawRect(sa1 + 1, sb1 + 1, se1 - 3, mapHt - 8);

		sc1 = 4 * sqHt + sb1;
		sd1 = sa1 + se1 - 10;
		g.drawLine(sa1 + 5, sc1, sd1, sc1); // top bar

		sc1 = 11 * sqHt + sb1;
		g.drawLine(sa1 + 5, sc1, sd1, sc1); // bottom bar

		// A round mark below the bottom bar is built from two circles, two arcs and a crossing
		// pair of lines, all placed in hex units.
		g.drawOval(sa1 + 5 * sqWd, 11 * sqHt + sqHt / 2 + sb1, 25, 25);
		g.drawOval(sa1 + 5 * sqWd + 3, 11 * sqHt + sqHt / 2 + 3 + sb1, 19, 19);
		g.drawArc(sa1 + 5 * sqWd + 2, 11 * sqHt + sqHt / 2 + 1 + sb1, 21, 21, 0, 180);
		g.drawArc(sa1 + 5 * sqWd + 2, 11 * sqHt + sqHt / 2 + 3 + sb1, 21, 21, 220, 110);
		g.drawLine(sa1 + 5 * sqWd + 7, 11 * sqHt + 12 + sb1, sa1 + 6 * sqWd + 3, 12 * sqHt + 11 + sb1);
		g.drawLine(sa1 + 5 * sqWd + 7, 12 * sqHt + 11 + sb1, sa1 + 6 * sqWd + 3, 11 * sqHt + 12 + sb1);

		ltr = new Font("SansSerif", Font.BOLD, sqHt + 1);
		g.setFont(ltr);
		se1 -= 4;
		sa1 += 2;
		// Java evaluates ctrStr before the x argument, so tB9 already holds the string's width and
		// the text ends at sd1.
		g.drawString(ctrStr("FM 30-103", se1), sd1 - tB9, 2 * sqHt + sb1);

		// A negative size asks fitStr for bold. The text comes back in tmpStr and its centring
		// offset in tD9.
		fitStr("AGGRESSOR ORDER", -sqHt, se1);
		g.setFont(ltr);
		g.drawString(str(tmpStr), sa1 + tD9, 13 * sqHt / 2 + sb1);

		g.drawString(ctrStr("OF", se1), sa1 + tC9, 15 * sqHt / 2 + sb1);

		g.drawString(ctrStr("BATTLE BOOK", se1), sa1 + tC9, 17 * sqHt / 2 + sb1);

		fitStr("Headquarters, Department of the Army", 5 * sqHt / 8 + 4, se1);
		g.setFont(ltr);
		g.drawString(str(tmpStr), sa1 + tD9, 7 * sqHt / 2 + sb1);

		g.drawString(ctrStr("Department of the Army Field Manual", se1), sa1 + tC9, 14 * sqHt + sb1);

		g.drawString(ctrStr("March 1966", se1), sa1 + tC9, 15 * sqHt + sb1);

		// The last fitStr leaves ltr at the size used for all later io prompts.
		fitStr(startPrompt, 3 * sqHt / 4, zonWd);
		g.setFont(ltr);
		step1++;
		// Type 5 draws the heading bold in yellow, then type 1 redraws it in orange at the same
		// place, leaving a yellow edge one pixel to the right. The slot is then set to white for
		// the rest.
		hues[BrfFgd] = 4;
		txt("513" + "AGGRESSOR");
		hues[BrfFgd] = 3;
		txt("113" + "AGGRESSOR");
		hues[BrfFgd] = 9;
		txt("121" + "abstract maneuver war game - More field exercise.");
		txt("131" + "Freeware version: playtest* release X5.");
		txt("236" + "start: Ent");
	}

	// game options, sides and names
	void useOpt() {
		if (phase1 != UseOpt) {
			step1 = 1;
		}

		switch (step1) {
		case 1:
			phase1 = UseOpt;
			// Partisans, sector control and aggressor rules are switched on here; of the rules,
			// only observation is asked about.
			isPts = isSec = isAgr = true;
			trnAlt = Sid;
			step1++;

		case 2:
			step1++;
			txt("011");
			txt("411Die faces 6..12 (Enter= 10): ");
			return;

		case 3:
			// Enter alone gives 10, and anything outside 6..12 repeats the prompt. With 7 faces,
			// hlfDie and basHit become 3.
			sa1 = inpVal == 0 ? 10 : inpVal;
			if (sa1 < 6 || sa1 > 12) {
				step1--;
				useOpt();
				return;
			}
			dieFac = sa1;
			hlfDie = dieFac >> 1;
			basHit = hlfDie;

			isAi = false;
			// Only side rows after the first are asked about; the first side row keeps the name
			// 'Player' from init.
			sa1 = 1 + sidPoo;
			step1++;
			break;

		case 4:
			break;

		case 5:
			if (inpVal == 1) {
				dtaIn(sa1, SidId, "Player");

				// the side's allies go under player control too
				for (sc1 = alyPoo - 1; ++sc1 < sidPoo && locElm(sc1, AlySid, sb1 + "") > 0;) {
					dtaIn(sc1, AlyCtl, "1");
				}
			} else {
				isAi = true;
			}
			if (++sa1 < untGrp) {
				step1--;
				useOpt();
				return;
			}

			// Area choice starts with area 1 highlighted. curSide is the area digit on offer and
			// wraps after sideCount.
			curSide = 1;
			sa1 = sidPoo;
			step1++;

		case 6:
			shoMap();
			step1++;
			txt("211Player side " + wrdOut(sa1, SidVal) + " - take this area? 0) no  1) yes:");
			return;

		case 7:
			if (inpVal != 1) {
				if (++curSide > sideCount) {
					curSide = 1;
				}
				step1--;
				useOpt();
				return;
			}

			sb1 = valOut(sa1, SidLoc);

			if (curSide != sb1) { // swap areas with the side that holds it
				sc1 = locElm(sidPoo, SidLoc, curSide + "");
				dtaIn(sc1, SidLoc, sb1 + "");
				dtaIn(sa1, SidLoc, curSide + "");

				// The allies of both sides are swapped as well. Those on the player's old side
				// move to sd1 with control sg1: 0 if sd1 had a computer ally, else 1. Those on sd1
				// move to the player's side under player control. Each test uses the old value
				// sf1, so no ally is moved twice.
				sb1 = valOut(sa1, SidVal);
				sd1 = valOut(sc1, SidVal);

				sg1 = locDuo(alyPoo, AlySid, sd1 + "", AlyCtl, "0") > 0 ? 0 : 1;

				for (se1 = alyPoo; se1 < sidPoo; se1++) {
					sf1 = valOut(se1, AlySid);
					if (sb1 == sf1) {
						dtaIn(se1, AlySid, sd1 + "");
						dtaIn(se1, AlyCtl, sg1 + "");
					}
					if (sd1 == sf1) {
						dtaIn(se1, AlySid, sb1 + "");
						dtaIn(se1, AlyCtl, "1");
					}
				}
			}

			// Repeat for any later side row still named 'Player'.
			if (++sa1 < untGrp && locElm(sa1, SidId, "Player") > 0) {
				sa1 = elmNum;
				step1--;
				useOpt();
				return;
			}

			// Clearing curSide ends the area highlight in shoHex.
			curSide = 0;
			shoMap();
			step1++;

		case 8:
			shoFrc();
			step1++;
			txt("211Take this color? 0) no  1) yes:");
			return;

		case 9:
			if (inpVal != 1) { // rotate ally colors
				// spareA keeps the first ally's original colours, so the last ally takes them and
				// the colours rotate by one row. With two allies they swap.
				eq(spareA, mapRows[alyPoo]);
				for (sb1 = sa1 = alyPoo; sb1 < sidPoo; sb1++) {
					if (++sa1 == sidPoo) {
						sa1 = spareA;
					}
					dtaIn(sb1, AlyBkg, wrdOut(sa1, AlyBkg));
					dtaIn(sb1, AlyFgd, wrdOut(sa1, AlyFgd));
				}
				step1--;
				useOpt();
				return;
			}

			sd1 = sa1 = alyPoo;
			se1 = 0;
			sc1 = 0;
			step1++;

		case 10:
			sb1 = valOut(sd1, AlySid);
			sc1 = 0;

			// Only a player-controlled ally followed by another ally of the same side is asked
			// about. sc1 then points to that later ally, so the next round of the loop asks about
			// it.
			if (valOut(sd1, AlyCtl) == Usr && sd1 + 1 < sidPoo && locElm(sd1 + 1, AlySid, sb1 + "") > 0) {
				sc1 = se1 = elmNum;
			}

			step1++;

			if (se1 > 0) {
				txt("211Controller for side" + sb1 + "'s ally " + wrdOut(sd1, AlyId) + "?  0) computer  1) player");
				return;
			}

		case 11:
			if (se1 > 0 && inpVal < 1) {
				isAi = true;
				dtaIn(sd1, AlyCtl, "0");
			}

			if (sc1 > 0) {
				sd1 = sc1;
			} else {
				se1 = 0;
				sd1 = ++sa1;
			}

			if (sa1 < sidPoo) {
				step1--;
				useOpt();
				return;
			}

			// Names are asked from the last side row back to sidPoo. The prompt shows the current
			// name, which Enter alone keeps.
			sa1 = untGrp - 1;
			step1++;

		case 12:
			step1++;
			txt("011");
			txt("122Enter= " + wrdOut(sa1, SidId));
			eq(strA1, "side " + wrdOut(sa1, SidVal));
			txt("311" + "Name of " + strA1 + ": ");
			return;

		case 13:
			if (!str(lineBuf).equals("")) {
				dtaIn(sa1, SidId, str(lineBuf));
			}

			if (--sa1 >= sidPoo) {
				step1--;
				useOpt();
				return;
			}
			step1++;

		case 14:
			step1++;
			txt("011");
			txt("211Use observation? 0) no  1) yes:");
			return;

		case 15:
			isObs = inpVal == 1;
			chgFrc();

		default:
			return;
		}

		step1++;
		// Reached from cases 3 and 4, this asks about the side row in sa1; sb1 keeps its side
		// value for case 5.
		sb1 = valOut(sa1, SidVal);
		txt("211Side " + sb1 + " controller: 0) computer  1) other player");
	}

	// set up forces
	void chgFrc() {
		if (phase1 != ChgFrc) {
			step1 = 1;
		}
		placeAi: {
			switch (step1) {
			case 1:
				phase1 = ChgFrc;

				// Every side starts without sight of any unit.
				colChar = '0';
				strA1.setLength(0);
				for (sa1 = 1; sa1 <= sideCount; sa1++) {
					strA1.append(colChar);
				}
				for (sa1 = untGrp; sa1 < dtaEnd; sa1++) {
					dtaIn(sa1, UntObs, str(strA1));
				}

				// With no computer side, skip its placement and go straight to step 4.
				if (!isAi) {
					step1 += 3;
					chgFrc();
					return;
				}
				step1++;
				break placeAi;

			case 2:
				break placeAi;

			case 3:
				step1++;
				txt("211Computer's units placed (hit a key)");
				return;

			case 4:
				curAlly = alyPoo - 1;
				untOpt = Hlt;
				step1++;
				break;

			case 5:
				break;

			case 6:
				// allyCount becomes the number of distinct ally values among the unit rows.
				sa1 = 0;
				strA1.setLength(0);
				strB1.setLength(0);
				for (sb1 = untGrp; sb1 < dtaEnd; sb1++) {
					colChar = (char) (valOut(sb1, UntAly) + Asc0);
					if (str(strA1).indexOf(colChar) < 0) {
						strA1.append(colChar);
						strB1.append((char) (++sa1 + Asc0));
					}
				}
				allyCount = sa1;

				// sector codes: control, weight, then unit count per side
				secLen = sideCount + 4;
				// With two sides secLen is 6, so each sector adds '/', '0', '0', two count digits
				// and a comma (none after the last). Nine sectors make 53 characters.
				for (sa1 = 1; sa1 <= secCount; sa1++) {
					secCodes.append("/00");
					for (sb1 = 1; sb1 <= sideCount; sb1++) {
						secCodes.append('0');
					}
					if (sa1 < secCount) {
						secCodes.append(',');
					}
				}

				// Initial control goes to the side that owns all of a sector's hexes. '/' reads as
				// -1 and the first hex sets the owner; any hex of another area, the border '0'
				// included, sets 0, which then sticks. Here sectors 1..3 lie wholly in area 1,
				// while sectors 4..6 include the border column and start at 0.
				for (sa1 = topCooCol; sa1 <= mapColWd; sa1++) {
					for (sb1 = topCooRow; sb1 <= mapRowHt; sb1++) {
						sc1 = dij(mapRows[sidHex - 1 + sb1], sa1 - 1);
						if (sc1 > 0) {
							sc1 = valOut(locElm(sidPoo, SidLoc, sc1 + ""), SidVal);
						}
						sd1 = dij(mapRows[secHex - 1 + sb1], sa1 - 1);
						se1 = (sd1 - 1) * secLen;
						sf1 = dij(secCodes, se1);
						if (sf1 != 0) {
							if (sf1 > 0 && sc1 != sf1) {
								sf1 = 0;
							} else {
								sf1 = sc1;
							}
							secCodes.setCharAt(se1, (char) (sf1 + Asc0));
						}
					}
				}

				if (!isObs) { // everything observed
					colChar = '1';
					strA1.setLength(0);
					for (sa1 = 1; sa1 <= sideCount; sa1++) {
						strA1.append(colChar);
					}
					for (sa1 = untGrp; sa1 < dtaEnd; sa1++) {
						dtaIn(sa1, UntObs, str(strA1));
					}
					shoFrc();
				}
				begTrn();
				return;

			default:
				return;
			}

			// player places units
			txt("011");

			// Hlt means the previous ally is done. Advance to the next player-controlled ally, or
			// finish at step 6 when none is left.
			if (untOpt == Hlt) {
				if (++curAlly >= sidPoo || locElm(curAlly, AlyCtl, "1") <= 0) {
					step1++;
					chgFrc();
					return;
				}
				curAlly = elmNum;
				srcUnit = nxtUnt(Aly);
				curSide2 = viewSide = sid(srcUnit);
				flagA2 = false;
				shoMap();
				shoFrc();
			}

			// Options 1..6 retype the unit, taking type, strength and range from row untPoo +
			// untOpt; 1 gives Msl and 6 gives Spt.
			if (0 < untOpt && untOpt < Use) {
				sb1 = untPoo + untOpt;
				dtaIn(srcUnit, UntTyp, wrdOut(sb1, BasTyp));
				dtaIn(srcUnit, UntStr, wrdOut(sb1, BasStr));
				dtaIn(srcUnit, UntRng, wrdOut(sb1, BasRng));
			}

			if (flagA2) { // column, then row letter
				untOpt = Use;
				// colChar is the letter that usrPik read. 'J' then 'K' build 1000 and then 1011.
				tgtCoo += colChar - 'A' + 1;
				if (tgtCoo < C) {
					tgtCoo *= C;
				} else {
					sb1 = tgtCoo;
					tgtCoo = 0;
					if (mapSid(sb1) != sid(srcUnit)) {
						txt("131 [ hex offsides ]");
					} else if (cooOcc(sb1) > 0) {
						txt("131 [ hex occupied ]");
					} else {
						shoHex(valOut(srcUnit, UntCoo)); // erase
						dtaIn(srcUnit, UntCoo, sb1 + "");
					}
				}
			} else {
				tgtCoo = 0;
			}
			usrPik();
			return;
		}

		// computer places its units
		sa1 = srcUnit = nxtUnt(Mac);
		while (true) {
			dtaIn(srcUnit, UntStr, "0");
			sb1 = valOut(srcUnit, UntCoo);
			shoHex(sb1);
			srcUnit = nxtUnt(Out);
			if (sa1 == srcUnit) {
				break;
			}
		}

		for (sa1 = alyPoo; sa1 < sidPoo; sa1++) {
			if (valOut(sa1, AlyCtl) == Mac) {
				curAlly = sa1;
				sb1 = 0;
				// sb1 counts this ally's unit rows, and sc1 the free hexes of its side's area.
				eq(strA1, wrdOut(curAlly, AlyVal));
				elmNum = untGrp - 1;
				while (++elmNum < dtaEnd && locElm(elmNum, UntAly, str(strA1)) > 0) {
					sb1++;
				}
				sc1 = 0;
				curSide2 = locElm(sidPoo, SidVal, wrdOut(curAlly, AlySid));
				colChar = wrdOut(curSide2, SidLoc).charAt(0);

				// free hexes in the side's area
				for (sd1 = sidHex; sd1 < secHex; sd1++) {
					for (se1 = 0; se1 < mapColWd; se1++) {
						if (mapRows[sd1].charAt(se1) == colChar
								&& cooOcc(C * (se1 + 1) + sd1 - sidHex + 1) < untGrp) {
							sc1++;
						}
					}
				}
				// The units are split into ran(sb1) groups. With 18 units, 150 free hexes and 3
				// groups, the spacing se1 is (150 - 18) / 4 = 33 free hexes and sb1 becomes 6
				// units per group.
				sd1 = ran(sb1);
				se1 = (sc1 - sb1) / (sd1 + 1);
				sb1 /= sd1;
				sh1 = srcUnit = nxtUnt(Out + Aly);
				sd1 = 0;
				sc1 = 0;
				sk1 = 2;
				place: while (true) {
					for (sf1 = 0; sf1 < mapColWd; sf1++) {
						for (sg1 = sidHex; sg1 < secHex; sg1++) {
							if (mapRows[sg1].charAt(sf1) == colChar) {
								si1 = C * (sf1 + 1) + sg1 - sidHex + 1;
								// A free hex takes the next unit once sc1 exceeds se1 + se1 / 2 -
								// ran(se1 / 4), which is 41..48 for se1 = 33. The group then fills
								// consecutive free hexes, and the outer loop sweeps again until
								// nxtUnt wraps back to sh1.
								if (cooOcc(si1) < untGrp && ++sc1 > se1 + (se1 >> 1) - ran(se1 >> 2)) {
									// ran(6) gives 1..6, so type 0 is never drawn here.
									dtaIn(srcUnit, UntTyp, "" + ran(6));
									sj1 = pri(srcUnit);
									dtaIn(srcUnit, UntRng, wrdOut(sj1, BasRng));
									dtaIn(srcUnit, UntStr, wrdOut(sj1, BasStr));
									dtaIn(srcUnit, UntCoo, "" + si1);
									srcUnit = nxtUnt(Out + Aly);
									if (srcUnit == sh1) {
										break place;
									}
									// After about sb1 units the counters reset, which leaves a gap
									// before the next group; sk1 varies the group size by one.
									if (++sd1 > sb1 - 2 + ran(sk1)) {
										sk1 = sd1 > sb1 ? 1 : 2;
										sd1 = 0;
										sc1 = 0;
									}
								}
							}
						}
					}
				}
			}
		}
		step1 += 2;
		txt("211Computer's units placed (hit a key)");
	}

	/**
	 * Starts a turn or round: removes partisans, advances the counter, and on the first turn draws
	 * a random side order. It then hands over to nxtAly at its step 2, with the first ally.
	 */
	void begTrn() {
		if (phase1 != BegTrn) {
			step1 = 1;
		}

		order: {
			switch (step1) {
			case 1:
				phase1 = BegTrn;
				txt("011");

				// clear partisan marks from the map
				for (sa1 = aoMap; sa1 < sidHex; sa1++) {
					do {
						sb1 = str(mapRows[sa1]).indexOf(ptsCode);
						if (sb1 >= 0) {
							insStr(mapRows[sa1], sb1, sb1 + 1, "");
						}
					} while (sb1 >= 0);
				}

				// Before any aggressor is known a pass counts as a turn; after that, or with
				// aggressor rules off, it counts as a round.
				if (isAgr && agrSid <= 0) {
					trnCnt++;
				} else {
					rndCnt++;
				}
				step1++;
				break;
			case 2:
				break;
			case 3:
				break order;
			default:
				return;
			}

			if ((trnCnt + rndCnt == 1 || trnAlt == Aly) && trnAlt == Sid) { // random side order
				strA1.setLength(0);
				strB1.setLength(0);

				// Draw side numbers without replacement: ran picks a 1-based position among the
				// digits left in strB1, and that digit moves to strA1.
				for (sa1 = 1; sa1 <= sideCount; sa1++) {
					strB1.append(sa1);
				}

				for (sa1 = 1; sa1 <= sideCount; sa1++) {
					sb1 = ran(strB1.length()) - 1;
					strA1.append(strB1.charAt(sb1));
					insStr(strB1, sb1, sb1 + 1, "");
				}

				// Ally rows are swapped through the spareA row so that they follow the drawn side
				// order. nxtAly then walks the ally block in row order.
				for (sa1 = alyPoo, sb1 = 0; sa1 < sidPoo; sa1++) {
					if (locElm(sa1, AlySid, strA1.charAt(sb1) + "") > 0) {
						sc1 = elmNum;
						eq(spareA, mapRows[sa1]);
						eq(sa1, mapRows[sc1]);
						eq(sc1, mapRows[spareA]);
					} else {
						sb1++;
					}
				}
			}
			step1++;
		}

		// Step 2 of nxtAly takes curAlly as it is, skipping the advance done in its step 1.
		curAlly = alyPoo;
		phase1 = NxtAly;
		step1 = 2;
		nxtAly();
	}

	/**
	 * Runs the start of each ally's (or side's) part of the turn. It resets the units' actions,
	 * checks for elimination, applies CBR losses, updates observation, recounts sector control and
	 * tests for victory. It then starts unit picks via pikPts or pikUnt. Cases fall through unless
	 * a step waits for input or an atkVs resolves.
	 */
	void nxtAly() {
		if (phase1 != NxtAly) {
			step1 = 1;
		}

		switch (step1) {
		case 1:
			phase1 = NxtAly;

			// Skips the remaining allies of the same side when sides take turns as a whole (trnAlt
			// Sid).
			for (sa1 = sb1 = curAlly, sc1 = valOut(sa1, AlySid); ++sa1 < sidPoo && trnAlt == Sid
					&& valOut(sa1, AlySid) == sc1;) {
			}

			if (sa1 >= sidPoo) {
				begTrn();
				return;
			}
			curAlly = sa1;
			step1++;

		case 2:
			isMac = valOut(curAlly, AlyCtl) == Mac;

			// reset actions for the new round
			sa1 = nxtUnt(Aly);
			if (isEnd) { // game over
				return;
			}
			while (true) {
				dtaIn(curUnit, UntAct, "0");
				dtaIn(curUnit, UntOri, wrdOut(curUnit, UntCoo));
				if (sa1 == nxtUnt(Aly)) {
					srcUnit = curUnit;
					curSide2 = sid(srcUnit);
					step1++;
					break;
				}
			}

		case 3:
			step1++;
			txt("011");

			if (isObs && !isAi) {
				// With observation on and no computer side, blank the map between players so
				// neither sees the other's units.
				viewSide = 0;
				shoMap();
				txt("211Hit a key for " + wrdOut(curSide2, SidId) + " turn.");
				return;
			}

		case 4:
			// A computer turn is shown from the side of a player unit; otherwise from the acting
			// side.
			viewSide = isMac ? sid(nxtUnt(Usr)) : curSide2;

			oppLost = oppTotal = sideLost = sideTotal = 0;

			for (sa1 = 1; sa1 <= cnt1Len; sa1++) {
				cnt1[sa1] = 0;
			}

			for (sa1 = untGrp; sa1 < dtaEnd; sa1++) {
				flagA1 = sid(sa1) == curSide2;
				flagB1 = valOut(sa1, UntStr) > 0;
				if (flagB1) {
					// sid left elmNum on the unit's side row, so this counts live units per side
					// value.
					cnt1[valOut(elmNum, SidVal)]++;
				}

				if (flagA1) {
					sideTotal++;
				} else {
					oppTotal++;
				}
				if (!flagB1) {
					if (flagA1) {
						sideLost++;
					} else {
						oppLost++;
					}
				}
			}

			if (oppTotal - oppLost < 1) {
				sa1 = 0;
				for (sb1 = 1; sb1 <= cnt1Len; sb1++) {
					if (cnt1[sb1] > 0) {
						sa1++;
					}
				}

				if (sa1 > 1) {
					nxtAly();
					return;
				}

				eq(endReason, "opponents eliminated");
				endGam();
				return;
			}

			sa1 = untGrp;
			step1++;

		case 5:
			// units standing in CBR hexes take terrain losses
			while (sa1 < dtaEnd && (valOut(sa1, UntStr) < 1 || sid(sa1) != curSide2
					|| hexTer(valOut(sa1, UntCoo)) < Cbr || valOut(sa1, UntAct) % X > 0 && tC9 % X < Imm)) {
				sa1++;
			}

			// One CBR loss per unit. atkTgt takes this unit and sa1 moves on, so when the attack
			// ends and go() returns here, the scan resumes after it.
			if (sa1 < dtaEnd) {
				atkTgt = sa1++;
				atkTyp = Ctm;
				atkVs();
				return;
			}

			if (isObs) {
				txt("011");
				txt("133" + "Observation phase");
				sh1 = curSide2;
			}

			step1++;

		case 6:
			if (isObs) {
				for (sa1 = untGrp; sa1 < dtaEnd; sa1++) {
					if (valOut(sa1, UntStr) < 1) {
						continue;
					}

					if (sid(sa1) != sh1) {
						eq(strA1, wrdOut(sa1, UntObs));
						sc1 = valOut(sh1, SidVal) - 1;
						sd1 = 0;
						for (sb1 = untGrp; sb1 < dtaEnd; sb1++) {
							if (valOut(sb1, UntStr) < 1) {
								continue;
							}
							if (sid(sb1) != sh1) {
								continue;
							}

							se1 = valOut(sb1, UntCoo);
							// A live unit of sh1 within 1 hex or within its range spots the enemy.
							// It identifies it (1) when the spotter is out of CBR and the distance
							// is at most its range if it has not acted, or (range + 1) / 2 if it
							// has; otherwise it only detects it (9). A range-3 unit that has moved
							// identifies at 2 hexes and detects at 3.
							sf1 = hexDst(valOut(sa1, UntCoo), se1);
							sg1 = valOut(sb1, UntRng);
							flagA1 = sf1 < 2 || sf1 <= sg1;

							if (flagA1) {
								isDef = valOut(sb1, UntAct) == Dug;
								flagA1 = hexTer(se1) < Cbr && (isDef ? sg1 : ++sg1 >> 1) >= sf1;
								sd1 = flagA1 ? 1 : 9;
								if (flagA1) {
									break;
								}
							}
						}

						// No contact now, but seen before: mark the contact as lost (2).
						if (sd1 < 1 && dij(strA1, sc1) == 1) {
							sd1 = 2;
						}

						strA1.setCharAt(sc1, (char) (Asc0 + sd1));
						dtaIn(sa1, UntObs, str(strA1));
					}
				}
			}
			if (!isObs || valOut(curAlly, AlyCtl) == Usr) {
				shoMap();
				shoFrc();
			}
			step1++;

		case 7:
			txt("011");

			// recount units per sector
			sc1 = secCount * secLen;
			// Zero slots 1..secLen - 2 of each entry, which covers the weight, the ObsEn slot and
			// the per-side counts. Then count live units per sector and side; cooOcc leaves the
			// unit in tC7.
			sd1 = secLen - 1;
			for (sa1 = 0; sa1 < sc1; sa1 += secLen) {
				for (sb1 = 1; sb1 < sd1; sb1++) {
					secCodes.setCharAt(sa1 + sb1, '0');
				}
			}

			for (sa1 = topCooCol; sa1 <= mapColWd; sa1++) {
				for (sb1 = topCooRow; sb1 <= mapRowHt; sb1++) {
					if (cooOcc(C * sa1 + sb1) > 0 && valOut(tC7, UntStr) > 0) {
						sc1 = valOut(sid(tC7), SidVal);
						sd1 = dij(mapRows[secHex - 1 + sb1], sa1 - 1);
						se1 = (sd1 - 1) * secLen + 2 + sc1;

						secCodes.setCharAt(se1, (char) (secCodes.charAt(se1) + 1));
					}
				}
			}

			// a sector held by a single side is controlled by it
			for (sa1 = 0, sb1 = secCount * secLen; sa1 < sb1; sa1 += secLen) {
				for (se1 = 0, sc1 = 1; sc1 <= sideCount; sc1++) {
					sd1 = dij(secCodes, sa1 + 2 + sc1);
					if (sd1 > 0) {
						if (se1 > 0) {
							se1 = 0;
							break;
						}
						se1 = sc1;
					}
				}
				if (se1 > 0) {
					secCodes.setCharAt(sa1, wrdOut(sidPoo - 1 + se1, SidVal).charAt(0));
				}
			}

			step1++;

		case 8:
			// Victory test, run once an aggressor exists. Holding more than four sectors wins, but
			// the aggressor also needs at least one sector in each group of three.
			if (agrSid > 0) {
				sa1 = valOut(curSide2, SidVal);
				sf1 = se1 = sd1 = 0;

				for (sb1 = 0; sb1 < secCount; sb1++) {
					if (dij(secCodes, sb1 * secLen + SecCtl) == sa1) {
						if (sb1 < 3) {
							sd1++;
						} else if (sb1 < 6) {
							se1++;
						} else {
							sf1++;
						}
					}
				}
				flagA1 = sd1 + se1 + sf1 > 4;
				if (agrSid == curSide2) {
					flagA1 = flagA1 && sd1 > 0 && se1 > 0 && sf1 > 0;
				}

				if (flagA1) {
					eq(endReason, "tactical success");
					endGam();
					return;
				}
			}

			step1++;

		case 9:
			trnLog.setLength(0);
			chkAly();
			// Partisans are placed only from the second turn on.
			if (isPts && trnCnt >= 2) {
				pikPts();
			} else {
				pikUnt();
			}
			break;

		default:
			break;
		}
	}

	// place partisans
	void pikPts() {
		if (phase1 != PikPts) {
			step1 = 1;
		}

		switch (step1) {
		case 1:
			phase1 = PikPts;
			sa1 = sidPoo;
			step1++;

		case 2:
			txt("011");

			// ptsCount is indexed by side row - sidPoo; the acting side is skipped.
			while (sa1 < untGrp && (sa1 == curSide2 || dij(ptsCount, sa1 - sidPoo) < 1)) {
				sa1++;
			}

			if (sa1 >= untGrp) {
				pikUnt();
				return;
			}

			sb1 = sa1 - sidPoo;
			sc1 = dij(ptsCount, sb1);

			// Placement is typed when any ally of this side is player-controlled; sb1 + 1 is taken
			// as the side value.
			flagA1 = locDuo(alyPoo, AlySid, sb1 + 1 + "", AlyCtl, "1") > 0;
			step1++;

		case 3:
			step1++;

			if (flagA1) {
				txt("111 (enter coo; or just Ent to quit)");
				txt("321" + wrdOut(sa1, SidId) + " Partisans (" + sc1 + " left) to place this turn:");
				return;
			}

			txt("111 machine's Partisan choice..");
			tgtCoo = 0;
			sd1 = curSide2;

			// place near the densest group of observed opposing units
			curSide2 = sa1;
			// While searching, curSide2 is the partisan side, so Emy matches units of other sides.
			// Each such unit is scored by how many of them lie within 1 hex of it, and tgtCoo
			// takes the best.
			se1 = nxtUnt(Vis + Emy);
			si1 = 0;

			if (se1 > 0) {
				do {
					sf1 = curUnit;
					sg1 = valOut(sf1, UntCoo);
					sh1 = 0;
					while (nxtUnt(Vis + Emy) != sf1) {
						if (hexDst(sg1, valOut(curUnit, UntCoo)) < 2) {
							sh1++;
						}
					}

					if (sh1 > si1) {
						si1 = sh1;
						tgtCoo = sg1;
					}
					curUnit = sf1;
				} while (nxtUnt(Vis + Emy) != se1);
			}

			curSide2 = sd1;

			lineBuf.setLength(0);
			if (tgtCoo > 0) {
				// The choice is written as two letters, 96 + column and 96 + row, so 1205 becomes
				// 'le'; cnvCoo upper-cases it back.
				sd1 = 96;
				lineBuf.append((char) (tgtCoo / C + sd1)).append((char) (tgtCoo % C + sd1));
			}

		case 4:
			if (lineBuf.length() >= 2 && isHex(cnvCoo(lineBuf))) {
				sc1--;
				insStr(ptsCount, sb1, sb1 + 1, "" + (char) (sc1 + Asc0));
				// The partisan lands on a random neighbour of the chosen hex that is on the map. Field
				// index sd1 / C selects the column within the terrain row.
				do {
					sd1 = wayHex(cnvCoo(lineBuf), ran(6));
				} while (!isHex(sd1));
				se1 = aoMap - 1 + sd1 % C;
				sd1 /= C;

				eq(strA1, wrdOut(se1, sd1));
				if (str(strA1).indexOf(ptsCode) < 0) {
					dtaIn(se1, sd1, str(strA1.append(ptsCode)));
				}

				// units at or next to partisans are halted
				for (sd1 = untGrp; sd1 < dtaEnd; sd1++) {
					if (valOut(sd1, UntStr) > 0) {
						se1 = valOut(sd1, UntCoo);
						// hexTer sets flagTA8 when the unit's own hex holds partisans; isBy(...,
						// Pts) checks the six neighbours.
						if (hexTer(se1) >= 0 && flagTA8 || isBy(se1, Pts)) {
							dtaIn(sd1, UntAct, Imm + "");
						}
					}
				}

				shoMap();
				shoFrc();
			}

			// Move to the next side on an empty answer, when no partisans are left, or after
			// automatic placement. Otherwise ask again for the same side.
			if (lineBuf.length() < 1 || sc1 < 1 || !flagA1) {
				sa1++;
				step1--;
			}

			step1--;
			pikPts();
			break;

		default:
			break;
		}
	}

	/**
	 * Starts one unit pick for the current ally through macPik or usrPik. On return it either ends
	 * the ally (untOpt Hlt) or carries out the chosen action through oprUnt.
	 */
	void pikUnt() {
		if (phase1 != PikUnt) {
			step1 = 1;
		}

		switch (step1) {
		case 1:
			phase1 = PikUnt;
			step1++;
			break;
		case 2:
			break;
		case 3:
			if (untOpt == Hlt) {
				nxtAly();
				return;
			}
			oprUnt();
			return;
		default:
			return;
		}

		isKey = true;
		untOpt = 0;
		step1++;

		if (isMac) {
			macPik();
		} else {
			usrPik();
		}
	}

	/**
	 * Carries out the picked option: moves through macMov or usrMov, other actions through macAtk
	 * or usrAtk. It then applies a CBR loss after a move and returns to pikUnt.
	 */
	void oprUnt() {
		if (phase1 != OprUnt) {
			step1 = 1;
		}

		switch (step1) {
		case 1:
			phase1 = OprUnt;
			txt("011");
			// A special function needs a unit that has not acted. Otherwise it is refused, and a
			// computer unit is marked +140 so macPik passes over it.
			if (untOpt == Use && valOut(srcUnit, UntAct) > 0) {
				if (isMac) {
					addTo(srcUnit, UntAct, 140);
				}
				untOpt = Nah;
				step1 += 3;
				oprUnt();
				return;
			}
			step1++;
			break;

		case 2:
			break;

		case 3:
			step1++;
			// A move that ends in a CBR hex costs the unit a step at once.
			if (untOpt > Nah && atkTyp == Mov && hexTer(valOut(srcUnit, UntCoo)) >= Cbr) {
				atkTyp = Ctm;
				atkTgt = srcUnit;
				atkVs();
				return;
			}

		case 4:
			if (!isMac && untOpt < Use && valOut(srcUnit, UntAct) <= Imm) {
				// A player unit that can still act stays selected. curUnit is set just before it
				// so nxtUnt finds it again; for the first unit row, curUnit becomes dtaEnd - 1 and
				// the search wraps to it.
				curUnit = (srcUnit == untGrp ? dtaEnd : srcUnit) - 1;
			}
			pikUnt();

		default:
			return;
		}

		step1++;

		if (isMac) {
			if (atkTyp == Mov) {
				macMov();
			} else {
				macAtk();
			}
		} else if (untOpt < Use) {
			usrMov();
		} else {
			usrAtk();
		}
	}

	/**
	 * Shows why the game ended, the final sector codes and curSide2 as the winner, then waits for
	 * no input.
	 */
	void endGam() {
		if (phase1 != EndGam) {
			step1 = 1;
		}

		switch (step1) {
		case 1:
			phase1 = EndGam;
			txt("011");
			txt("121" + endReason);
			txt("131" + "sec$=" + secCodes);
			txt("211" + wrdOut(curSide2, SidId) + " wins!");
			break;

		default:
			break;
		}
	}

	// computer picks a unit and an action
	void macPik() {
		if (phase2 != MacPik) {
			step2 = 1;
		}

		switch (step2) {
		case 1:
			phase2 = MacPik;
			si2 = 0;
			sh2 = 0;
			step2++;
			txt("011");
			txt("114(picking machine unit) " + srcUnit);

		case 2:
			// weigh sectors by observed strength
			for (sa2 = 1; sa2 <= secCount; sa2++) {
				secWgt[sa2] = MidWgt;
			}

			// Each sector starts at MidWgt, adds the strength of observed enemy units in it and
			// subtracts that of its own units. A sector holding an enemy S3 and an own S2 weighs
			// 36 + 3 - 2 = 37.
			for (sa2 = untGrp; sa2 < dtaEnd; sa2++) {
				se2 = valOut(sa2, UntStr);
				if (se2 > 0 && obs(sa2, curSide2) > 0) {
					sb2 = valOut(sa2, UntCoo);
					sc2 = sb2 % C;
					sb2 /= C;
					sd2 = dij(mapRows[secHex - 1 + sc2], sb2 - 1);

					if (sid(sa2) == curSide2) {
						se2 = -se2;
					}
					secWgt[sd2] += se2;
				}
			}

			tgtSec = 0;
			se2 = sd2 = sc2 = 0;

			for (sa2 = 1; sa2 <= secCount; sa2++) {
				// Clamp to 0..72 and store in the sector's weight slot; se2 tracks the heaviest
				// sector and sc2 the sum.
				sb2 = Math.max(0, Math.min(secWgt[sa2], 72));

				sf2 = (sa2 - 1) * secLen;
				secCodes.setCharAt(sf2 + SecWgt, (char) (sb2 + Asc0));
				if (sb2 > sd2) {
					sd2 = sb2;
					se2 = sa2;
				}
				sc2 += sb2;

				// The target sector is the first one no side controls (control below 1) where this
				// side has fewer than two units.
				if (tgtSec < 1 && dij(secCodes, sf2 + SecCtl) < 1
						&& dij(secCodes, sf2 + 2 + valOut(curSide2, SidVal)) < 2) {
					tgtSec = sa2;
				}
			}

			// When every sector sits at 36, the sum is 324 and aiOfn = 10 - 3240 / 648 = 5; more
			// observed enemy strength lowers it.
			aiOfn = X - X * sc2 / (secCount * MidWgt << 1);
			if (tgtSec < 1 && isAgr && agrSid > 0) {
				tgtSec = se2;
			}

			step2++;

		case 3:
			curUnit = srcUnit;
			// Take the next unit of this ally that is still able to act, after the one last tried.
			sa2 = nxtUnt(Set + Aly);

			if (sa2 == 0) { // no unit left to act
				sb2 = nxtUnt(Aly);
				do {
					// No unit can act: undo the +140 marks (tC9 holds the value just read) and end
					// the ally's picks.
					if (valOut(curUnit, UntAct) >= 140) {
						dtaIn(curUnit, UntAct, "" + (tC9 - 140));
					}
				} while (nxtUnt(Aly) != sb2);
				untOpt = Hlt;
				phase2 = Nah;
				go();
				return;
			}
			srcUnit = curUnit;
			flagA2 = true;
			step2++;

		case 4:
			srcCoo = valOut(srcUnit, UntCoo);

			// nearest observed enemy
			tgtUnit = 0;
			// 99 stands for 'no enemy seen'; sa2 ends as the distance to the nearest observed
			// enemy.
			sa2 = 99;
			for (sb2 = untGrp; sb2 < dtaEnd; sb2++) {
				if (valOut(sb2, UntStr) > 0 && sid(sb2) != curSide2 && obs(sb2, curSide2) > 0) {
					sc2 = valOut(sb2, UntCoo);
					sd2 = hexDst(srcCoo, sc2);
					if (sd2 < sa2) {
						sa2 = sd2;
						tgtUnit = sb2;
						tgtCoo = sc2;
					}
				}
			}

			// no first strike in foreign areas before an aggressor is known
			if (tgtUnit >= untGrp && mapSid(tgtCoo) > 0 && elmNum != curSide2 && isAgr && agrSid == 0
					&& (aiOfn < 7 || ran(X) < 11)) {
				tgtCoo = 0;
				tgtUnit = 0;
			}

			untOpt = 0;
			atkTyp = Mov;
			sb2 = valOut(srcUnit, UntTyp);
			sc2 = valOut(srcUnit, UntAct);

			if (sc2 == Dug && hexTer(srcCoo) >= Cbr) { // leave the CBR hex
				flagB2 = sb2 > 2 && sb2 < 6;

				// 30 = Ord + Vac selects empty non-CBR neighbours. Combat types (3..5) take the
				// first one that isFwd calls forward, the others the first one it does not. If
				// none matches, tA5 from isBy holds the last free direction.
				if (isBy(srcCoo, 30)) {
					sd2 = tA5;
					for (se2 = 1; se2 < 7; se2++) {
						if (scanBuf[se2] >= 0 && flagB2 == isFwd(srcUnit, wayHex(srcCoo, se2))) {
							sd2 = se2;
							break;
						}
					}
					sc2 = X;
					untOpt = sd2;
					atkTyp = Mov;
					tgtUnit = 0;
				}
			}

			// A unit with 'repl' asks for replacements in two cases: when below base and not in
			// contact (sa2 > 1), or when its strength is below base.
			if (sc2 == 0 && has(srcUnit, "repl") && (low(srcUnit, 2) < 0 && sa2 > 1 || low(srcUnit, UntStr) < 0)
					&& ran(X) < 11) {
				sc2 = X;
				untOpt = Use;
				atkTyp = Rpl;
				tgtUnit = 0;
			}

			if (sc2 == 0 && low(srcUnit, 2) < 0 && isBy(srcCoo, Spt) && ran(X) < 11) { // support from a neighbour
				for (se2 = 1; se2 < 7; se2++) {
					if (scanBuf[se2] > 0 && low(scanBuf[se2], UntRng) > -2
							&& (valOut(scanBuf[se2], UntAct) == 0 || tC9 == 60)) {
						sc2 = X;
						untOpt = Use;
						atkTyp = Sup;
						tgtUnit = scanBuf[se2];
						tgtCoo = valOut(tgtUnit, UntCoo);
						break;
					}
				}
			}

			if (sc2 == 0 && isObs && tgtUnit == 0 && sb2 == Air) { // air recon
				if (tgtSec < 1) {
					// With no target sector, air recon checks the grid points a third of the map
					// apart (columns 7 and 14, rows 5 and 10) and may stop at one in another
					// side's area. mapSid left that hex in tA8.
					sd2 = mapColWd / 3;
					search: while (sd2 < mapColWd) {
						se2 = mapRowHt / 3;
						while (se2 < mapRowHt) {
							if (mapSid(C * sd2 + se2) > 0 && elmNum != curSide2) {
								tgtCoo = tA8;
								if (ran(6) < 4) {
									break search;
								}
							}
							se2 += mapRowHt / 3;
						}
						sd2 += mapColWd / 3;
					}
				} else {
					tgtCoo = secCoo(tgtSec, 4);
				}
				sc2 = X;
				untOpt = Use;
				atkTyp = Rcn;
			}

			// A unit inside another side's area before any aggression searches for partisans if
			// nothing else was chosen. sc2 = 9 also bars moves and attacks below.
			if (isPts && agrSid == 0 && mapSid(srcCoo) > 0 && elmNum != curSide2) {
				if (sc2 < 1) {
					untOpt = Use;
					atkTyp = Pts;
				}
				sc2 = 9;
				tgtUnit = 0;
			}

			// flagB2 means free to move; flagC2 marks a type that should stay back (Spt, Air,
			// Msl).
			flagB2 = tgtUnit == 0 && sc2 < 9 && isMob(srcUnit);
			flagC2 = sb2 == Spt || sb2 == Air || sb2 == Msl;

			if (flagB2 && flagC2 && vicScn(srcCoo, 4) > 0) { // step behind a friend facing the enemy
				if (tK5 > 0) {
					tgtUnit = tK5;
					// tJ5 is the nearest observed enemy and tK5 the nearest friend, both from
					// vicScn. The first hex on the line from friend to enemy gives a direction d,
					// and 7 - d is its opposite (1-6, 2-5, 3-4), so the unit aims for the hex
					// behind the friend.
					sd2 = valOut(tJ5, UntCoo);
					se2 = valOut(tgtUnit, UntCoo);
					losIni(se2, sd2);
					sf2 = wayHex(se2, 7 - hexWay(se2, losHex()));

					if (isHex(sf2) && hexTer(sf2) < Cbr && cooOcc(sf2) < untGrp) {
						tgtCoo = sf2;
						// sc2 = 1 sends the choice below to case 5, which moves toward tgtCoo.
						sc2 = 1;
					} else {
						tgtUnit = 0;
					}
				}
				flagB2 = false;
			}

			if (flagB2) { // move toward the target sector or forward
				if (tgtSec > 0) {
					sj2 = secCoo(tgtSec, 20);
					sa2 = hexDst(srcCoo, sj2);
				}

				sf2 = 0;
				// When aiOfn > 4, the diagonal directions 1, 2, 5 and 6 are tried first, and 3 and
				// 4 only if none qualified; otherwise all six are tried in order.
				flagB2 = aiOfn > 4;
				sd2 = 1;
				while (true) {
					if (sd2 < 7) {
						se2 = wayHex(srcCoo, sd2);
						if (isHex(se2) && hexTer(se2) < Cbr
								&& (tgtSec > 0 && sa2 >= hexDst(se2, sj2) || !flagC2 && isFwd(srcUnit, se2))) {
							sg2 = cooOcc(se2);
							if (sg2 < untGrp && (!isAgr || agrSid > 0 || mapSid(se2) > 0
									|| valOut(srcUnit, UntRng) - sc2 > 1 && vicScn(se2, 4) < (isObs ? 1 : 2))
									|| sg2 > 0 && flagA2 && sid(sg2) == curSide2 && valOut(sg2, UntAct) < Imm
											&& isMob(sg2)) {
								// secWgt is free to reuse here, since the weights are now stored
								// in secCodes; it collects the candidate directions in slots
								// 1..sf2.
								secWgt[++sf2] = sd2;
							}
						}

						if (!flagB2) {
							sd2++;
							continue;
						}

						if (sd2 != 4) {
							if (sd2 == 2) {
								sd2 = 4;
							} else if (sd2 == 6 && sf2 == 0) {
								sd2 = 2;
							}
							sd2++;
							continue;
						}
					}

					if (sf2 > 0) {
						se2 = secWgt[ran(sf2)];
						if (cooOcc(wayHex(srcCoo, se2)) < untGrp) {
							sc2 = X;
							untOpt = se2;
							atkTyp = Mov;
							break;
						}
						srcUnit = tC7; // let the blocking friend go first
						flagA2 = false;
						macPik();
						return;
					}
					break;
				}
			}

			// No attack target, or an action already chosen: finish at step 5.
			if (tgtUnit == 0 || sc2 >= X) {
				step2++;
				macPik();
				return;
			}

			// An adjacent enemy is attacked, a missile within 8 hexes launches, air strikes, and
			// artillery within range fires. Anything else approaches along the line of sight.
			if (sa2 == 1) {
				sd2 = 1;
			} else if (sb2 == Msl && sa2 <= 8 && sc2 == 0) {
				sd2 = 2;
			} else if (sb2 == Air && sc2 == 0) {
				sd2 = 3;
			} else if (sb2 == Aty && sa2 <= valOut(srcUnit, UntRng) && sc2 == 0) {
				sd2 = 4;
			} else {
				sd2 = 5;
			}

			switch (sd2) {
			case 1:
				untOpt = hexWay(srcCoo, tgtCoo);
				// A unit more than one hex from where its turn began assaults; an unseen unit that
				// has not acted ambushes; otherwise it makes a plain attack.
				atkTyp = hexDst(srcCoo, valOut(srcUnit, UntOri)) > 1 ? Ast
						: obs(srcUnit, sid(tgtUnit)) == 0 && valOut(srcUnit, UntAct) == Dug ? Amb : Atk;
				break;

			case 2:
				untOpt = Use;
				atkTyp = Lch;
				break;

			case 3:
				untOpt = Use;
				atkTyp = Stk;
				break;

			case 4:
				untOpt = Use;
				atkTyp = Fir;
				break;

			case 5: // move toward the target
				losIni(srcCoo, tgtCoo);
				se2 = losHex();

				if (isHex(se2) && hexTer(se2) < Cbr) {
					if (cooOcc(se2) < untGrp) {
						untOpt = hexWay(srcCoo, se2);
						atkTyp = Mov;
						break;
					}

					sf2 = tC7;
					if (flagA2 && sid(sf2) == curSide2 && valOut(sf2, UntAct) < Imm && isMob(sf2)) {
						flagA2 = false;
						srcUnit = sf2;
						macPik();
						return;
					}
					break;
				}

				// 110 = Fwd + Ord + Vac. If the line-of-sight hex is unusable, take a forward,
				// free, non-CBR neighbour.
				if (isBy(srcCoo, 110)) {
					untOpt = tA5;
					atkTyp = Mov;
					break;
				}
				tgtUnit = 0;
				break;

			default:
				break;
			}

			step2++;

		case 5:
			// Within one pick, units that only move are passed over until the search returns to
			// the first of them, remembered in sh2. A later unit with an attack or function
			// therefore acts first; on the return (si2 = 2) the remembered unit moves. A unit with
			// no option is marked +140 and skipped.
			flagB2 = untOpt == 0;
			if (flagB2) {
				addTo(srcUnit, UntAct, 140);
			}

			if (!flagB2 && si2 < 1 && atkTyp == Mov) {
				sh2 = srcUnit;
			}

			if (sh2 == srcUnit) {
				si2++;
			}

			if (flagB2 || flagA2 && si2 == 1 && atkTyp == Mov) {
				step2 = 3;
				macPik();
				return;
			}

			phase2 = Nah;
			go();
			break;

		default:
			break;
		}
	}

	/**
	 * Selects and shows the player's unit and reads the option key. Keys 1..8 go back to the
	 * caller through go(), 9 opens chgBd, and other keys move on to another unit. During setup, a
	 * letter picks a column and then a row.
	 */
	void usrPik() {
		if (phase2 != UsrPik) {
			step2 = 1;
		}

		switch (step2) {
		case 1:
			phase2 = UsrPik;
			inpVal = -1;
			step2++;
			break;
		case 2:
			break;
		case 3:
			step2--;
			usrPik();
		default:
			return;
		}

		sa2 = inpVal;
		shoUnt(curUnit);

		// Letters allowed are A..U for a column (21 columns), then A..O for the row (15 rows) once
		// a column is held in tgtCoo.
		colChar = ("" + keyChar2).toUpperCase().charAt(0);
		keyChar2 = '?';
		flagA2 = colChar >= 'A' && colChar <= (tgtCoo > 0 ? 'O' : 'U');
		// Digits 1..8, and a valid letter during setup, are handed back to the caller by clearing
		// phase2 and calling go().
		if (sa2 > Nah && sa2 < 9 || phase1 == ChgFrc && flagA2) {
			untOpt = sa2;
			phase2 = Nah;
			go();
			return;
		}

		if (sa2 == 9) {
			chgBd();
			return;
		}

		step2++;

		// Only a real key picks a new unit; on a redraw isKey is false and the current unit is
		// shown again.
		if (isKey) {
			txt("011");
			if (untOpt == Nah || untOpt == Hlt) {
				// With trnAlt Unt, any side's unit able to act would be picked; otherwise only
				// this ally's units that can still act.
				srcUnit = nxtUnt((trnAlt == Unt ? Any : Aly) + Set);
			}

			if (isAly && trnAlt == Sid && sa2 == 0) { // next ally
				sa2 = curAlly;
				do {
					if (++sa2 >= sidPoo) {
						sa2 = alyPoo;
					}
					curAlly = sa2;
				} while (sid(nxtUnt(Set + Aly)) != curSide2 || valOut(sa2, AlyCtl) != Usr);
				srcUnit = curUnit;
			}
		}

		if (srcUnit == 0) { // no unit left to act
			untOpt = Hlt;
			phase2 = Nah;
			go();
			return;
		}

		untOpt = Nah;
		curUnit = srcUnit;
		srcCoo = valOut(srcUnit, UntCoo);
		tgtUnit = 0;
		atkTyp = Mov;
		shoHex(srcCoo);

		try {
			// Erase, pause, then redraw with selection corners, so the chosen unit blinks once.
			Thread.sleep(300L);
		} catch (InterruptedException ex) {
		}

		shoUnt(-srcUnit);
		// The coo is shown as two letters, 64 + column and 64 + row, so 910 reads 'IJ'.
		eq(msg, wrdOut(pri(srcUnit), BasId) + "  R" + wrdOut(srcUnit, UntRng) + " S" + wrdOut(srcUnit, UntStr) + " @"
				+ (char) (64 + srcCoo / C) + (char) (64 + srcCoo % C));
		txt("113" + msg);
		txt("1258) done");
		txt("1359) map");
		if (phase1 == ChgFrc) {
			txt("115A..U) chg " + (tgtCoo > 0 ? "Row" : "Col")
					+ (tgtCoo > 0 ? ": @" + (char) (64 + tgtCoo / C) + '_' : ""));
			txt("111 1..6) chg type");
		} else {
			shoWay();
			if (isAly && trnAlt == Sid) {
				txt("1150) next ally");
			}

			if (agrSid > 0) {
				txt("133" + "Agr= " + wrdOut(agrSid, SidId));
			}
			txt("1211..6) move direction");
			txt("1237) special function");
			txt("111" + (rndCnt > 0 ? "round #" + rndCnt : "turn #" + trnCnt));
		}

		txt("236");
	}

	/**
	 * Moves the computer unit one hex in direction untOpt. It reports a failed, deterred or halted
	 * move when the viewing side can see the unit.
	 */
	void macMov() {
		if (phase2 != MacMov) {
			step2 = 1;
		}

		switch (step2) {
		case 1:
			phase2 = MacMov;
			sa2 = valOut(srcUnit, UntAct);
			step2++;

		case 2:
			tgtCoo = wayHex(srcCoo, untOpt);

			msg.setLength(0);

			// a unit without range may fail to get moving
			if (sa2 % X < 1 && valOut(srcUnit, UntRng) < 1
					&& dij(dic(1, (obs(srcUnit, viewSide) > 0 ? "" : "?") + "try move"), 0) > hlfDie) {
				untOpt = Nah;
				addTo(srcUnit, UntAct, Imm);
				eq(msg, " [ immobile this turn ]");
			}

			if (untOpt > Nah) {
				movUnt();
			}

			step2++;

		case 3:
			if (untOpt > Nah) {
				if (flagTA4) {
					eq(msg, " [ deterred by Partisans ]");
				} else if (tA4 > Zoc) {
					eq(msg, " [ halted by ZOC ]");
				}
			}
			step2++;

			if (msg.length() > 0 && obs(srcUnit, viewSide) > 0) {
				// tD6 is the observation code from the obs call in the test above; 9 shows the
				// type as Unk.
				txt("121" + "moving " + (tD6 < 9 ? wrdOut(pri(srcUnit), BasId) : "Unk") + " @" + cnvCoo(srcCoo));
				txt("136(hit a key)");
				txt("231" + msg);
				return;
			}

		case 4:
			phase2 = Nah;
			go();
			break;

		default:
			break;
		}
	}

	/**
	 * Works like macMov for a player unit, except that a move into an enemy becomes an attack, and
	 * a move into a friendly supply unit becomes a support request.
	 */
	void usrMov() {
		if (phase2 != UsrMov) {
			step2 = 1;
		}

		switch (step2) {
		case 1:
			phase2 = UsrMov;
			sa2 = valOut(srcUnit, UntAct);
			step2++;

		case 2:
			step2++;

			tgtCoo = wayHex(srcCoo, untOpt);
			sb2 = cooOcc(tgtCoo);
			msg.setLength(0);

			// moving onto an enemy attacks it, onto a supply unit asks support
			if (sb2 >= untGrp && (sid(sb2) != sid(srcUnit) || has(sb2, "sup") && (sa2 == 0 || sa2 == 60)
					&& (valOut(sb2, UntAct) == 0 || tC9 == 60) && low(srcUnit, 2) < 0)) {
				tgtUnit = sb2;
				usrAtk();
				return;
			}

			if (!isMob(srcUnit)) {
				untOpt = Nah;
				eq(msg, " [ all MA used ]");
			} else if (sb2 != 0) {
				untOpt = Nah;
				eq(msg, " [ move blocked ]");
			} else if (sa2 % X < 1 && valOut(srcUnit, UntRng) < 1
					&& dij(dic(1, (obs(srcUnit, viewSide) > 0 ? "" : "?") + "try move"), 0) > hlfDie) {
				txt("031");
				shoWay();
				untOpt = Nah;
				addTo(srcUnit, UntAct, Imm);
				eq(msg, " [ immobile this turn ]");
			} else {
				txt("031");
				movUnt();
			}

		case 3:
			if (untOpt > Nah) {
				if (flagTA4) {
					eq(msg, " [ deterred by Partisans ]");
				} else if (tA4 > Zoc) {
					eq(msg, " [ halted by ZOC ]");
				}
			}
			step2++;

			if (msg.length() > 0) {
				txt("136(hit a key)");
				txt("231" + msg);
				return;
			}

		case 4:
			phase2 = Nah;
			go();
			break;

		default:
			break;
		}
	}

	/**
	 * Sets attacker and target for the computer's action and starts atkVs; it may reveal the
	 * attacker to the viewing side.
	 */
	void macAtk() {
		if (phase2 != MacAtk) {
			step2 = 1;
		}

		switch (step2) {
		case 1:
			phase2 = MacAtk;
			step2++;

		case 2:
			atkSrc = srcUnit;
			atkTgt = tgtUnit;

			if (obs(atkSrc, viewSide) == 0 && sa2 < 2) { // attacker reveals itself
				eq(msg, wrdOut(atkSrc, UntObs));
				// obs left the viewing side's value in tC6, so this sets that side's digit to 9:
				// detected but unidentified.
				msg.setCharAt(tC6 - 1, '9');
				dtaIn(atkSrc, UntObs, str(msg));
			}
			shoUnt(-atkSrc);
			step2++;
			break;

		case 3:
			break;

		case 4:
			phase2 = Nah;
			go();

		default:
			return;
		}

		step2++;
		atkVs();
	}

	/**
	 * Steps of a player's action. Step 1 checks a move into another unit, and step 4 handles
	 * partisan contact and picks the special function from the unit type. Step 5 reads Recon or
	 * Strike, 6-7 read and check a target hex, 8 runs atkVs and 9 returns.
	 */
	void usrAtk() {
		if (phase2 != UsrAtk) {
			step2 = 1;
		}

		special: {
			contact: {
				switch (step2) {
				case 1:
					phase2 = UsrAtk;
					atkSrc = srcUnit;
					atkTgt = tgtUnit;
					txt("011");
					step2++;
					break;

				case 2:
					break;

				case 3:
					break contact;

				case 4:
					break special;

				case 5:
					// The Recon/Strike menu went through rpt, so its key arrived in keyChar4.
					if (keyChar4 == '\b') {
						untOpt = Nah;
						step2 += 4;
						usrAtk();
						return;
					}
					atkTyp = inpVal < 1 ? Rcn : Stk;
					flagA2 = atkTyp == Stk;
					step2 += 2;
					txt("121 (hit Enter alone to quit)");
					txt("311target hex coo: ");
					return;

				case 6:
					step2++;
					txt("121 (hit Enter alone to quit)");
					txt("311target hex coo: ");
					return;

				case 7:
					if (lineBuf.length() >= 2 && isHex(cnvCoo(lineBuf))) {
						// cnvCoo left the coo in tE9.
						tgtCoo = tE9;
						if (flagA2) {
							losDst = hexDst(srcCoo, tgtCoo);
						}
						sa2 = cooOcc(tgtCoo);
						// Except for recon and missile launch, the target hex must hold an
						// observed enemy. Ranged attacks also need the distance within the unit's
						// range for fire, or within 8 otherwise.
						flagB2 = sa2 < untGrp || sid(sa2) == sid(atkSrc) || obs(sa2, curSide2) < 1;
						if (atkTyp != Rcn && atkTyp != Lch && flagB2
								|| flagA2 && losDst > (atkTyp == Fir ? valOut(atkSrc, UntRng) : 8)) {
							step2--;
							txt("011");
							rpt("211 [ invalid target ]" + (flagB2 ? " (no obs tgt)" : "")
									+ (flagA2 ? " dist= " + losDst : ""));
							return;
						}
						atkTgt = sa2;
						step2 += 2;
						atkVs();
						return;
					}

					if (lineBuf.length() < 1) {
						untOpt = Nah;
						step2 += 2;
					} else {
						step2--;
					}
					usrAtk();
					return;

				case 8:
					step2++;
					atkVs();
					return;

				case 9:
					phase2 = Nah;
					go();

				default:
					return;
				}

				if (hexTer(srcCoo) >= Cbr) {
					untOpt = Nah;
					step2 += 7;
					rpt("211Unit in CBR hex can only move.");
					return;
				}

				if (untOpt != Use) { // moved into another unit
					atkTyp = sid(atkSrc) == sid(atkTgt) ? Sup
							: hexDst(srcCoo, valOut(atkSrc, UntOri)) > 1 ? Ast
									: obs(atkSrc, sid(atkTgt)) == 0 && valOut(atkSrc, UntAct) == Dug ? Amb : Atk;
					step2 += 6;
					usrAtk();
					return;
				}

				step2++;
			}

			step2++;
			sa2 = mapSid(srcCoo);
			flagA2 = isPts && agrSid == 0 && sa2 > 0 && sa2 != sid(atkSrc) && valOut(atkSrc, UntAct) < 1;
			if (flagA2) {
				txt("2110) Partisan contact  1) other action  Bksp) cancel:");
				return;
			}
		}

		if (flagA2 && keyChar2 == '\b') {
			step2 += 5;
			usrAtk();
			return;
		}

		// The special function is taken in this order from the type's function text. Recon and
		// bomb units get -1 (ask) with observation on, or Stk without it.
		sa2 = flagA2 && inpVal == 0 ? Pts
				: has(atkSrc, "repl") ? Rpl
						: has(atkSrc, "nuke") ? Lch
								: has(atkSrc, "fire") ? Fir
										: has(atkSrc, "decon") ? Dcn
												: !has(atkSrc, "recon") && !has(atkSrc, "bomb") ? atkTyp
														: isObs ? -1 : Stk;

		// Nah (equal to Mov) means no function applies, and so does replacement for a unit already
		// at base.
		flagA2 = sa2 == Nah || sa2 == Rpl && low(srcUnit, 2) == 0;
		if (flagA2) {
			untOpt = Nah;
			step2 += 5;
			txt("211No special function applies. (hit a key)");
			return;
		}

		atkTyp = sa2;
		flagA2 = atkTyp == Lch || atkTyp == Fir || atkTyp == Stk;
		if (atkTyp > Nah) {
			// Launch, fire and strike need a target hex (step 6); other functions go straight to
			// atkVs (step 8).
			step2 += flagA2 ? 2 : 4;
			usrAtk();
			return;
		}

		step2++;
		rpt("2110) Recon  1) Strike: ");
	}

	// boundaries and board size
	void chgBd() {
		if (phase3 != ChgBd) {
			step3 = 1;
		}

		switch (step3) {
		case 1:
			phase3 = ChgBd;
			step3++;
			break;
		case 2:
			break;
		case 3:
			if (keyChar3 == '\b') {
				phase3 = Nah;
				go();
				return;
			}

			if (inpVal == 0) {
				isBry = !isBry;
				shoMap();
				shoFrc();
				step3--;
				chgBd();
				return;
			}

			step3++;
		case 4:
			step3++;
			txt("011");
			txt("114" + "new hlfSqHt dim");
			txt("424" + " =");
			return;
		case 5:
			sa3 = inpVal;
			sb3 = hlfSqHt;
			// 0 or empty becomes 1, and anything above 20 becomes 20. Entering the current value
			// forces a full redraw via reTrd.
			hlfSqHt = Math.min(Math.max(sa3, 1), 20);
			bdSiz();
			if (sa3 == sb3) {
				reTrd();
				return;
			}

			step3 -= 3;
			chgBd();
		default:
			return;
		}

		step3++;
		txt("011");
		txt("211Bksp) quit  0) boundaries " + (isBry ? "off" : "on") + "  1) resize");
	}

	/**
	 * Resolves one action or loss. It records the action in UntAct, names it and applies its own
	 * effect: CBR marker, recon, decon, partisan search, replacement or loss roll. It also makes
	 * the first attacker into another side's area the aggressor, rolls the attack, logs it and
	 * passes the target to hitVs.
	 */
	void atkVs() {
		if (phase3 != AtkVs) {
			step3 = 1;
		}

		switch (step3) {
		case 1:
			phase3 = AtkVs;
			tgtTer = tgtCoo > 0 ? hexTer(tgtCoo) : 0;
			isRgh = tgtTer > 0;

			// A target that has not acted, or stands in CBR, counts as defending. Any nonzero
			// terrain counts as rough.
			isDef = atkTgt > 0 && (valOut(atkTgt, UntAct) == Dug || tgtTer >= Cbr);

			// Record the action as X * atkTyp unless the unit carries the supply mark 60. Support
			// also adds 1 to the supported unit and marks an idle supply unit with 60.
			if (atkTyp < Ada && valOut(atkSrc, UntAct) != 60) {
				addTo(atkSrc, UntAct, X * atkTyp);
			}
			if (atkTyp == Sup) {
				addTo(atkSrc, UntAct, 1);
			}
			if (atkTyp == Sup && valOut(atkTgt, UntAct) < X) {
				addTo(atkTgt, UntAct, 60);
			}

			step3++;

		case 2:
			txt("011");

			if (isSee || obs(atkSrc, viewSide) > 0) {
				shoUnt(-atkSrc);
			}

			flagA3 = true;

			switch (atkTyp) {
			case Amb:
				eq(strA3, "Ambush");
				break;

			case Ast:
				eq(strA3, "Assault");
				break;

			case Atk:
				eq(strA3, "Attack");
				break;

			case Fir:
				eq(strA3, "Artillery Fire");
				break;

			case Lch:
				eq(strA3, "Missile Launch");
				// The launcher becomes type 0 after firing.
				dtaIn(atkSrc, UntTyp, "0");

				if (isSee || obs(atkSrc, viewSide) > 0) {
					shoUnt(-atkSrc);
				}

				// the target hex turns CBR
				sb3 = tgtCoo / C;
				sc3 = tgtCoo % C;
				eq(strB3, wrdOut(aoMap - 1 + sc3, sb3));
				if (str(strB3).indexOf(cbrCode) < 0) {
					strB3.append(cbrCode);
				}
				dtaIn(aoMap - 1 + sc3, sb3, str(strB3));
				shoHex(tgtCoo);
				break;

			case Sup:
				// Swap the two units so hitVs works on the supported unit (atkTgt), while atkSrc
				// holds the supply unit, which follows with a Hit loss.
				flagA3 = false;
				sc3 = atkTgt;
				atkTgt = atkSrc;
				atkSrc = sc3;

				eq(strA3, "local Support");
				isHit = true;
				break;

			case Rpl:
				flagA3 = false;
				atkTgt = atkSrc;
				eq(strA3, "Replacements");

				flagB3 = mapSid(srcCoo) == sid(atkSrc);
				eq(aimDice, dic(1, (obs(atkSrc, viewSide) > 0 ? "" : "?") + "supply"));
				// Replacements arrive on a roll of hlfDie + 1 or less in the unit's own area, or
				// hlfDie - 1 elsewhere; with ten faces that is 6 or 4 in 10.
				isHit = dij(aimDice, 0) <= hlfDie + (flagB3 ? 1 : -1);
				break;

			case Stk:
				eq(strA3, "Air Strike");
				break;

			case Rcn:
				isHit = false;
				flagA3 = false;

				eq(strA3, "Air Recon");

				// fly along the line and mark unobserved enemies
				flagB3 = isSee || viewSide == curSide2;
				losIni(srcCoo, tgtCoo);
				for (losStp = 1; losStp <= losDst; losStp++) {
					sd3 = losHex();

					if (flagB3) {
						se3 = hues[MapBkg];
						sf3 = hues[MapFgd];
						hues[MapBkg] = 0;
						hues[MapLin] = 9;
						hues[MapFgd] = 9;
						shoHex(sd3);
						hues[MapBkg] = se3;
						hues[MapFgd] = hues[MapLin] = sf3;

						txt("014");
						txt("114" + cnvCoo(sd3));
						try {
							Thread.sleep(500L);
						} catch (InterruptedException ex) {
						}
						shoHex(sd3);
					}

					if (cooOcc(sd3) > 0) {
						se3 = tC7;
						eq(strB3, wrdOut(se3, UntObs));
						sf3 = valOut(curSide2, SidVal) - 1;
						if (sid(se3) != curSide2 && dij(strB3, sf3) < 1) {
							isHit = true;
							insStr(strB3, sf3, sf3 + 1, "9");
							dtaIn(se3, UntObs, str(strB3));
						}
						shoUnt(se3);
					}
				}

				// Recon skips the hit roll: step 6 sends it straight to the follow-up at hitVs
				// step 5.
				step3 += 4;
				atkVs();
				return;

			case Dcn:
				flagA3 = false;
				eq(strA3, "CBR decon");

				isHit = ran(X) < 11;
				if (isHit) {
					sb3 = tgtCoo / C;
					sc3 = tgtCoo % C;

					eq(strB3, wrdOut(aoMap - 1 + sc3, sb3));
					sd3 = str(strB3).indexOf(cbrCode);
					if (sd3 >= 0) {
						insStr(strB3, sd3, sd3 + 1, "");
					}
					dtaIn(aoMap - 1 + sc3, sb3, str(strB3));

					shoHex(tgtCoo);
				}
				break;

			case Pts:
				flagA3 = false;
				eq(strA3, "Partisan search");

				eq(strB3, wrdOut(pri(atkSrc), BasFnc));
				// The chance is the digit after ' p' in the type's functions, plus one with more
				// than ten faces; Inf's 'p4' succeeds on 1..4 of 10.
				sc3 = dij(strB3, str(strB3).indexOf(" p") + 2);

				if (dieFac > X) {
					sc3++;
				}
				eq(aimDice, dic(1, (obs(atkSrc, viewSide) > 0 ? "" : "?") + "contact"));
				isHit = dij(aimDice, 0) <= sc3;
				if (isHit) {
					sc3 = curSide2 - sidPoo;
					ptsCount.setCharAt(sc3, (char) (ptsCount.charAt(sc3) + 1));
				}
				break;

			case Ada:
				flagA3 = false;
				eq(strA3, "Mission loss");
				sc3 = losDst;
				if (valOut(atkTgt, UntAct) == 80) {
					sc3 += valOut(atkTgt, UntStr);
				}

				sc3 >>= 1;
				eq(aimDice, dic(2, (obs(atkTgt, viewSide) > 0 ? "" : "?") + "anti-air"));
				isHit = dij(aimDice, 0) + dij(aimDice, 1) <= sc3;
				break;

			case Ctm:
				flagA3 = false;
				isHit = true;
				eq(strA3, "CBR terrain");
				break;

			case Hit:
				flagA3 = false;
				isHit = true;
				eq(strA3, "reduced");
				break;

			default:
				break;
			}

			step3++;

		case 3:
			step3++;

			if (flagA3) {
				// the first to attack in a foreign area becomes aggressor
				flagA3 = agrSid < 1;
				sa3 = sid(atkSrc);
				if (flagA3 && mapSid(tgtCoo) > 0 && elmNum != sa3) {
					agrSid = sa3;
				}

				if (atkTgt == 0) {
					atkVs();
					return;
				}

				sa3 = atkTyp == Lch ? 4 : valOut(atkSrc, UntStr);
				sa3 -= valOut(atkTgt, UntStr);
				if (isRgh) {
					sa3--;
				}
				if (isDef) {
					sa3--;
				}

				eq(aimDice, dic(1, (obs(atkTgt, viewSide) > 0 ? "" : "?") + "atk hit"));
				isHit = dij(aimDice, 0) <= Math.max(1, Math.min(dieFac - 1, basHit + sa3));
			}

		case 4:
			trnLog.append(strA3).append(divChar);
			step3++;

		case 5:
			step3++;
			if (flagA3 && agrSid > 0) {
				txt("112" + "Aggressor= " + wrdOut(agrSid, SidId));
			}

			eq(strB3, " typ: " + atkTyp);
			strB3.append(" aim$=" + aimDice);
			if (losDst > 0) {
				strB3.append("  dist=" + losDst);
			}

			txt("114" + "       " + strB3);

			flagA3 = atkTgt > 0;

			if (!flagA3 && !isMac) {
				txt("221" + strA3 + ": no tgt= " + (isHit ? "hit" : "miss"));
				return;
			}

		case 6:
			if (!flagA3) {
				shoUnt(atkSrc);
				phase3 = HitVs;
				step3 = 5;
			}

			hitVs(atkTgt, str(strA3));
			break;

		default:
			break;
		}
	}

	void hitVs(int unitIdx, String label) {
		if (phase3 != HitVs) {
			step3 = 1;
		}

		switch (step3) {
		case 1:
			phase3 = HitVs;

			sa3 = unitIdx;
			eq(strA3, label);

			sb3 = valOut(sa3, UntRng);
			sc3 = valOut(sa3, UntStr);
			eq(strB3, wrdOut(pri(sa3), BasId));
			tgtCoo = valOut(sa3, UntCoo);

			step3++;

		case 2:
			if (isHit) {
				sd3 = -1;

				flagA3 = atkTyp == Rpl || atkTyp == Sup;

				if (flagA3) { // gain
					sd3 = -sd3;
					flagB3 = sc3 < valOut(pri(sa3), BasStr);
				} else {
					flagB3 = sb3 < 1 || atkTyp == Ast
							&& dij(dic(1, (obs(atkTgt, viewSide) > 0 ? "" : "?") + "assault"), 0) <= hlfDie;
				}

				addTo(sa3, flagB3 ? UntStr : UntRng, sd3);

				if (flagB3) {
					sc3 = tD7;
				} else {
					sb3 = tD7;
				}
			}

			step3++;

		case 3:
			step3++;

			sd3 = obs(sa3, viewSide);

			if (sd3 > 0 || atkTyp == Lch || atkTyp == Ctm) {
				flagA3 = sid(sa3) == curSide2;

				txt("221" + strA3 + ' ' + (!flagA3 && (sd3 == 0 || sd3 == 9) ? "Unidentified" : str(strB3)) + " @"
						+ cnvCoo(tgtCoo) + ' '
						+ (isHit ? (flagB3 ? "Str" : "Rng") + (flagA3 && atkTyp < Ada ? " gain" : " loss") : "miss")
						+ (isHit && sd3 > 0 && sd3 < 9 ? ": now R" + sb3 + " S" + sc3 : ""));
				return;
			}

		case 4:
			if (atkTyp == Lch) {
				if (isHit) {
					dtaIn(sa3, UntStr, "0");
				} else {
					dtaIn(sa3, UntAct, "" + valOut(sa3, UntAct) / X * X);
				}
			}

			flagA3 = valOut(sa3, UntStr) > 0;

			if (isSee || obs(sa3, viewSide) > 0) {
				shoHex(tgtCoo);
			}
			shoUnt(sa3);
			shoUnt(atkSrc);

			trnLog.append(strA3).append(divChar);

			step3++;

		case 5:
			isRgh = false;
			isDef = false;
			isHit = true;

			// follow-up actions: ambush attacks, support and air missions risk losses
			if (atkTyp != Amb && atkTyp != Sup && atkTyp != Rcn && atkTyp != Stk) {
				phase3 = Nah;
			} else {
				if (atkTyp != Amb) {
					atkTgt = atkSrc;
					tgtCoo = valOut(atkSrc, UntCoo);
				}
				atkTyp = atkTyp == Amb ? Atk : atkTyp == Sup ? Hit : Ada;
				phase3 = AtkVs;
				step3 = 2;
			}
			go();
			break;

		default:
			break;
		}
	}

	// shows a message in parts split at divChar
	void rpt(String msgReport) {
		if (phase4 != Rpt) {
			step4 = 1;
		}
		switch (step4) {
		case 1:
			phase4 = Rpt;
			eq(rptText, msgReport);
			sa4 = rptText.length();
			eq(rptHead, str(rptText).substring(0, txtCodLg));
			sb4 = txtCodLg;
			sd4 = 0;
			step4++;

		case 2:
			sc4 = str(rptText).indexOf(divChar, sb4);
			if (sc4 < 0) {
				sc4 = sa4;
			}

			eq(rptTail, str(rptText).substring(sb4, sc4));
			sb4 = ++sc4;
			if ((++sd4 & 1) < 1) {
				insStr(rptTail, 0, " ");
			}

			step4++;
			break;

		case 3:
			break;

		case 4:
			if (sb4 < sa4) {
				step4 -= 2;
				rpt("");
				return;
			}

			phase4 = Nah;
			go();

		default:
			return;
		}

		step4++;
		txt("" + rptHead + rptTail);
	}

	int nxtUnt(int untLocFlag) {
		tA3 = untLocFlag;
		isEnd = false;

		if (locUnt(Usr) < untGrp) { // player has no units left
			isEnd = true;
			tB3 = 0;
			curSide2 = sid(locUnt(Any)); // the side that still has units wins
			curUnit = dtaEnd++;
			eq(curUnit, "1,1,1,1,1,101,101,1,0");

			phase2 = phase3 = phase4 = phase5 = Nah;

			eq(endReason, "no player units left");
			endGam();

			reTrd();
		} else {
			tB3 = locUnt(tA3);
			if (tB3 >= untGrp) {
				curUnit = tB3;
			}
		}

		return tB3;
	}

	// next unit after curUnit matching the flag; 0 if none
	int locUnt(int untLocFlag) {
		tA4 = untLocFlag;
		flagTB4 = false;
		flagTA4 = false;

		if (tA4 >= Vis) { // observed only
			flagTA4 = true;
			tA4 -= Vis;
		}

		tG4 = tA4 >= Out ? tA4 - Out : tA4 >= Set ? tA4 - Set : tA4;

		tE4 = curUnit < untGrp ? untGrp - 1 : curUnit;

		tB4 = 1;
		do {
			if (++tE4 >= dtaEnd) {
				tE4 = untGrp - tB4++;
			} else {
				tF4 = valOut(tE4, UntStr);
				flagTB4 = (tA4 >= Out || tF4 > 0) && (!flagTA4 || obs(tE4, curSide2) > 0);

				if (flagTB4) {
					if (tG4 == Any && (tA4 >= Out || tA4 < Set)) {
						break;
					}

					tC4 = valOut(tE4, UntAct);

					if (tA4 >= Set) { // still able to act
						flagTB4 = tC4 <= Imm && isBy(valOut(tE4, UntCoo), Emy) || tC4 < Imm && isMob(tE4);
					}

					tH4 = valOut(tE4, UntAly);
					tD4 = locElm(alyPoo, AlyVal, tH4 + "");
					if (flagTB4 && tG4 < Emy) {
						flagTB4 = valOut(tD4, AlyCtl) == tG4;
					}
					if (flagTB4 && tG4 == Emy) {
						flagTB4 = locElm(sidPoo, SidVal, wrdOut(tD4, AlySid)) != curSide2;
					}
					if (flagTB4 && tG4 == Aly) {
						flagTB4 = curAlly == tD4;
					}
				}
			}
		} while (tB4 < 3 && !flagTB4);

		if (tB4 > 2) {
			tE4 = 0;
		}
		return tE4;
	}

	void movUnt() {
		tD4 = valOut(srcUnit, UntCoo);
		if (isSee || obs(srcUnit, viewSide) > 0) {
			shoHex(tD4); // erase
		}

		dtaIn(srcUnit, UntCoo, tgtCoo + "");

		// enemies on either side of the move direction exert ZOC
		tA4 = 1;
		tB4 = sideCycle.indexOf(untOpt + "", 1);
		for (tC4 = -1; tC4 < 2; tC4 += 2) {
			if (cooOcc(wayHex(tD4, dij(sideCycle, tB4 + tC4))) >= untGrp && sid(tC7) != sid(srcUnit)) {
				tA4 += Zoc;
				break;
			}
		}

		addTo(srcUnit, UntAct, tA4);
		flagTA4 = isPts && isBy(tgtCoo, Pts);
		if (flagTA4) {
			tA4 = Imm;
			dtaIn(srcUnit, UntAct, tA4 + "");
		}

		shoUnt(srcUnit);
	}

	void shoFrc() {
		for (tA4 = untGrp; tA4 < dtaEnd; tA4++) {
			shoUnt(tA4);
		}
	}

	// counts observed enemies in rings around a hex
	int vicScn(int hexCoo, int maxDst) {
		tA5 = hexCoo / C;
		tB5 = hexCoo % C;
		tC5 = maxDst;
		tK5 = tJ5 = tI5 = 0;

		for (tD5 = 1; tD5 <= tC5; tD5++) {
			scanBuf[tD5] = 0;

			for (tE5 = tA5 - tD5; tE5 <= tA5 + tD5; tE5++) {
				tF5 = Math.abs(tA5 - tE5);

				for (tG5 = 1; tG5 <= (tF5 < tD5 ? 2 : tD5 + 1); tG5++) {
					if (tG5 == 1) {
						tH5 = tB5 - tD5 + (tF5 >> 1) + (tA5 + 1 & 1) * (tF5 & 1);
					} else if (tF5 == tD5) {
						tH5++;
					} else {
						tH5 = tH5 + (tD5 << 1) - tF5;
					}

					if (cooOcc(C * tE5 + tH5) > 0) {
						if (sid(tC7) != curSide2) {
							if (obs(tA7, curSide2) > 0) {
								if (tJ5 == 0) {
									tJ5 = tA6; // nearest enemy
								}
								tI5++;
								scanBuf[tD5]++;
							}
						} else if (tK5 == 0) {
							tK5 = tA7; // nearest friend
						}
					}
				}
			}
		}

		return tI5;
	}

	// checks the six neighbours; the last match direction ends in tA5, the count in tB5
	boolean isBy(int hexCoo, int arg) {
		tA5 = hexCoo;
		tB5 = arg;
		flagTA5 = false;
		tG5 = 0;
		tC5 = 0;

		for (tD5 = 1; tD5 < 7; tD5++) {
			flagTB5 = false;
			scanBuf[tD5] = -1;

			tE5 = wayHex(tA5, tD5);
			tF5 = cooOcc(tE5);

			// A neighbour counts as an observed enemy only when arg is Emy, and only as a support
			// unit when arg is Spt. Any other arg below 10 matches friendly units.
			if (tF5 > 0 && tB5 < 10 && (tB5 == Emy) == (sid(tF5) != curSide2 && obs(tF5, curSide2) > 0)
					&& (tB5 != Spt || valOut(tF5, UntTyp) == Spt)) {
				flagTB5 = true;
			}

			if (tF5 >= 0) {
				tI5 = hexTer(tE5);

				if (tB5 == Pts) {
					flagTB5 = flagTA8;
				} else if (tB5 > 6) { // sum of Fwd, Bdr, Ord and Vac tests
					flagTB5 = true;
					tH5 = tB5;
					if (tH5 >= Fwd) {
						tH5 -= Fwd;
						flagTB5 = isFwd(cooOcc(tA5), tE5);
					}
					if (flagTB5 && tH5 >= Bdr) {
						tH5 -= Bdr;
						flagTB5 = mapRows[sidHex - 1 + tE5 % C].charAt(tE5 / C - 1) == '0';
					}
					if (flagTB5 && tH5 >= Ord) {
						tH5 -= Ord;
						flagTB5 = tI5 < Cbr;
					}
					if (flagTB5 && tH5 == Vac) {
						flagTB5 = tF5 < untGrp;
					}
				}
			}

			if (flagTB5) {
				scanBuf[tD5] = tF5 > 0 ? tF5 : tI5;
				flagTA5 = true;
				tC5++;
				tG5 = tD5;
			}
		}

		tA5 = tG5;
		tB5 = tC5;
		return flagTA5;
	}

	// draws a unit; a negative id marks it as selected
	void shoUnt(int unitId) {
		tA5 = unitId;
		flagTA5 = tA5 < 0;

		if ((tA5 = Math.abs(tA5)) < untGrp || tA5 >= dtaEnd) {
			return;
		}

		tH5 = valOut(tA5, UntStr);
		if (tH5 < 1) {
			return;
		}

		tD5 = isSee ? 1 : obs(tA5, viewSide);
		if (tD5 == 0) {
			return;
		}

		tG5 = valOut(tA5, UntCoo);
		if (!locHex(tG5)) {
			return;
		}

		tB5 = tC9;
		tC5 = tD9;

		eq(strA5, wrdOut(aoMap - 1 + tB9, tA9));

		tF5 = valOut(tA5, UntTyp);
		if (tF5 == Spt) {
			tF5 += valOut(tA5, UntRng) + tH5 - 1;
		}

		if (tD5 == 9) {
			tF5 = Unk;
		}

		if (hexTer(tG5) >= Cbr) {
			tF5 = Nuc;
		}

		tD5 = 1;
		tE5 = sqHt - 1;

		tG5 = valOut(tA5, UntAly);
		tI5 = locElm(alyPoo, AlyVal, tG5 + "");

		tH5 = valOut(tI5, AlyBkg);
		tI5 = valOut(tI5, AlyFgd);

		Graphics g = getGraphics();
		g.setColor(StdHue[tH5]);
		g.fillRect(tB5 + tD5, tC5 + tD5, tE5, tE5);
		tE5--;

		g.setColor(StdHue[tI5]);
		g.drawRect(tB5 + tD5, tC5 + tD5, tE5, tE5);

		if (str(strA5).indexOf(ptsCode) >= 0) {
			linHue = 7;
			linWd = hlfSqHt / 3 + 1;
			shoMkr(untImg + 11, tE9, tF9);
		}
		linHue = tF5 == Nuc ? 2 : tI5;
		linWd = hlfSqHt / 3;
		if ((tF5 == Inf || tF5 == Air) && hlfSqHt > 3) {
			linWd++;
		}

		shoMkr(untImg + tF5, tE9, tF9);

		if (tF5 == Nuc) {
			linHue = 9;
			linWd = hlfSqHt >> 1;
			bigLin(tE9, tF9, tE9, tF9);
		}

		if (flagTA5) { // selection corners
			g.setColor(StdHue[2]);

			tB5++;
			tC5++;
			tE5 = hlfSqWd * 2 / 3;
			tF5 = hlfSqWd / 5 + 1;
			g.fillRect(tB5, tC5, tE5, tF5);
			g.fillRect(tB5, tC5, tF5, tE5);

			tC5 += sqHt - 1;
			g.fillRect(tB5, tC5 - tF5, tE5, tF5);
			g.fillRect(tB5, tC5 - tE5, tF5, tE5);

			tB5 += sqWd - 1;
			g.fillRect(tB5 - tE5, tC5 - tF5, tE5, tF5);
			g.fillRect(tB5 - tF5, tC5 - tE5, tF5, tE5);

			tC5 -= sqHt - 1;
			g.fillRect(tB5 - tE5, tC5, tE5, tF5);
			g.fillRect(tB5 - tF5, tC5, tF5, tE5);
		}
	}

	void bdSiz() {
		hlfSqWd = hlfSqHt;

		sqWd = 2 * hlfSqWd;
		sqHt = 2 * hlfSqHt;

		ltrPt = Math.max(sqHt * 3 / 4, 1); // letter size in points
		lblWd = ltrPt;
		lblHt = lblWd;

		typHt = ltrPt + 1; // typeface height

		ioHt = 3 * typHt; // 3 rows
		mapWd = mapColWd * sqWd + 2;
		mapHt = mapRowHt * sqHt + hlfSqHt + 2;
		bdWd = lblWd + mapWd + 3;
		bdHt = lblHt + mapHt + ioHt + 4;

		ioWd = bdWd;
		zonWd = ioWd / 6;

		fitStr(startPrompt, ltrPt, zonWd);

		pixWd = hlfSqHt / 3;

		setSize(bdWd + 1, bdHt + 1);
	}

	void shoBd() {
		Graphics g = getGraphics();

		g.setColor(hue(BdBkg));
		g.fillRect(0, 0, bdWd, bdHt);

		g.setColor(hue(BdBdr));
		g.drawRect(0, 0, bdWd, bdHt);

		// io fields
		g.drawRect(0, lblHt + mapHt + 3, ioWd, ioHt + bdrWd);
	}

	void shoMap() {
		Graphics g = getGraphics();
		g.setColor(hue(BdBkg));
		g.fillRect(bdrWd, bdrWd, bdWd - 1, bdrWd + lblHt + mapHt);

		g.setColor(hue(MapBkg));
		g.fillRect(bdrWd + lblWd, bdrWd + lblHt, mapWd, mapHt);

		g.setColor(StdHue[1]);
		g.drawRect(bdrWd + lblWd, bdrWd + lblHt, mapWd, mapHt);

		for (tA6 = 0; tA6 < mapColWd; tA6++) {
			for (tB6 = 0; tB6 < mapRowHt; tB6++) {
				shoHex(C * (topCooCol + tA6) + topCooRow + tB6);
			}
		}

		shoLbl();
	}

	// column and row letters
	void shoLbl() {
		Graphics g = getGraphics();
		g.setColor(hue(LblFgd));
		g.setFont(ltr);

		tA6 = 'A';
		tB6 = bdrWd + lblWd + sqWd / 3 + 1;
		tC6 = 0;

		for (tD6 = 0; tD6 < mapColWd; tD6++) {
			g.drawString((char) (tA6 + tD6) + "", tC6 + tB6, lblHt);
			tC6 += sqWd;
		}

		tB6 = lblWd / 4 + 1;
		tC6 = bdrWd + lblHt + sqHt;
		tD6 = 0;

		for (tE6 = 0; tE6 < mapRowHt; tE6++) {
			g.drawString((char) (tA6 + tE6) + "", tB6, tC6 + tD6);
			tD6 += sqHt;
		}
	}

	// does the side have live units of another ally
	void chkAly() {
		isAly = false;
		for (tA6 = untGrp - 1; !isAly && ++tA6 < dtaEnd;) {
			isAly = valOut(tA6, UntStr) > 0 && sid(tA6) == curSide2 && tB7 != curAlly;
		}
	}

	// observation code of a unit for a side
	int obs(int untIdx, int observer) {
		tA6 = untIdx;
		tB6 = observer;

		if (tB6 == 0) {
			tD6 = 0;
			return 0;
		}

		tC6 = valOut(tB6, SidVal);
		return tD6 = sid(tA6) == tB6 ? 1 : dij(wrdOut(tA6, UntObs), tC6 - 1);
	}

	boolean isFwd(int untIdx, int toCoo) {
		tA6 = untIdx;
		tB6 = toCoo;
		tC6 = valOut(tA6, UntCoo);
		losIni(tC6, tB6);
		tB6 = valOut(sid(tA6), SidLoc);
		tA6 = hexWay(tC6, losHex());
		tC6 = tA9;
		tD6 = tB9;

		flagTB6 = tB6 == dij(mapRows[sidHex - 1 + tD6], tC6 - 1);
		flagTA6 = false;
		tL6 = 0;
		tK6 = 0;

		tF6 = 1;
		axes: while (tF6 < 4) {
			tI6 = tF6 - (tF6 == 2 ? 3 : 2)
					+ (tF6 == 1 ? 1 : tF6 == 2 && tA6 > 4 ? 2 : tF6 == 3 && tA6 < 3 ? -2 : 0);
			tJ6 = tF6 == 2 && (tA6 < 3 || tA6 > 4) ? 0 : (tA6 & 1) > 0 ? -1 : 1;
			tG6 = tC6 + tI6;
			tH6 = tD6 + tJ6;

			walk: while (true) {
				if (isHex(C * tG6 + tH6)) {
					tK6++;
					tE6 = dij(mapRows[sidHex - 1 + tH6], tG6 - 1);
					if (flagTB6 && tB6 != tE6) {
						flagTA6 = true;
						break;
					}
					if (flagTB6 || tB6 != tE6) {
						tG6 += tI6;
						tH6 += tJ6;
						continue;
					}
				}

				if (!flagTB6) { // look the other way
					tI6 = -tI6;
					tJ6 = -tJ6;
					tG6 = tC6 + tI6;
					tH6 = tD6 + tJ6;

					while (isHex(C * tG6 + tH6)) {
						tL6++;
						tE6 = dij(mapRows[sidHex - 1 + tH6], tG6 - 1);
						if (tL6 >= tK6 && tB6 != tE6) {
							break;
						}
						if (tB6 == tE6) {
							flagTA6 = true;
							break walk;
						}
						tG6 += tI6;
						tH6 += tJ6;
					}
				}
				tF6++;
				continue axes;
			}
			break;
		}

		return flagTA6;
	}

	void shoHex(int hexCoo) {
		tL7 = hexCoo;
		if (!locHex(tL7)) {
			return;
		}

		tA7 = tA9;
		tB7 = tB9;
		tC7 = tC9;
		tD7 = tD9;
		tE7 = tE9;
		tF7 = tF9;

		Graphics g = getGraphics();
		g.setColor(curSide > 0 && dij(mapRows[sidHex - 1 + tB7], tA7 - 1) == curSide ? StdHue[3] : hue(MapBkg));
		g.fillRect(tC7 + 1, tD7 + 1, sqWd - 1, sqHt - 1);

		linHue = hues[MapLin];
		linWd = hlfSqHt / 2;
		flagTA7 = (hexTer(tL7) & 1) > 0; // rough terrain

		eq(strA7, strA8);
		tG7 = tB8;

		if (flagTA7) { // lines toward the listed directions
			bigLin(tE7, tF7, tE7, tF7);
			for (tH7 = 0; tH7 < tG7; tH7++) {
				tI7 = dij(strA7, tH7);
				if (tI7 > 0 && tI7 < 7) {
					locCoo(wayHex(tL7, tI7));
					tJ7 = tE7 + (tE9 - tE7 >> 1);
					tK7 = tF7 + (tF9 - tF7 >> 1);
					bigLin(tE7, tF7, tJ7, tK7);
				}
			}
		}

		if (dij(mapRows[sidHex - 1 + tB7], tA7 - 1) == 0) { // border hex
			tJ7 = hlfSqHt >> 1;
			tK7 = hlfSqHt;

			if (tB7 != 1) {
				g.setColor(StdHue[9]);
				g.fillRect(tE7 - tJ7, tF7 - tK7, tJ7, tK7);
			}
			g.setColor(StdHue[1]);
			g.fillRect(tE7, tF7, tJ7, tK7);
		} else if (!flagTA7) {
			g.setColor(hue(MapFgd));
			tJ7 = hlfSqHt / 8;
			tK7 = hlfSqHt / 6 + 1;
			g.fillRect(tE7 - tJ7, tF7 - tJ7, tK7, tK7);
		}

		if (str(strA7).indexOf(ptsCode) >= 0) {
			linHue = 7;
			linWd = hlfSqHt / 3;
			shoMkr(untImg + 11, tE7, tF7);
		}

		if (str(strA7).indexOf(cbrCode) >= 0) {
			linHue = 2;
			linWd = hlfSqHt / 3;
			shoMkr(untImg + Nuc, tE7, tF7);
			linHue = 9;
			linWd = hlfSqHt >> 1;
			bigLin(tE7, tF7, tE7, tF7);
		}

		if (isBry) { // sector boundaries
			tG7 = tC7 + sqWd;
			tH7 = tD7 + sqHt;
			tI7 = dij(mapRows[secHex - 1 + tB7], tA7 - 1);
			flagTA7 = (tA7 & 1) == 0;

			g.setColor(hue(BryLin));

			if (tB7 < mapRowHt && dij(mapRows[secHex + tB7], tA7 - 1) != tI7) {
				g.drawLine(tC7, tH7, tG7, tH7);
				if (flagTA7) {
					g.drawLine(tG7, tH7, tG7, tD7 + hlfSqHt);
				} else if (tA7 < mapColWd) {
					g.drawLine(tG7, tH7, tG7, tH7 + hlfSqHt);
				}
			}

			if (tA7 < mapColWd && dij(mapRows[secHex - 1 + tB7], tA7) != tI7) {
				if (tB7 == topCooRow && flagTA7 || tB7 == mapRowHt && !flagTA7) {
					g.drawLine(tG7, flagTA7 ? tH7 : tD7, tG7, flagTA7 ? tD7 - hlfSqHt : tH7 + hlfSqHt);
				} else {
					g.drawLine(tG7, tD7, tG7, tH7);
				}
			}
		}
	}

	// rolls dice; a reason starting with '?' rolls without showing
	StringBuffer dic(int dieCnt, String reason) {
		tA7 = dieCnt;
		eq(strA7, reason);
		tB7 = Math.abs(tA7);

		if (tA7 >= 0) {
			eq(dieBuf, "");
		}

		if (tA7 == 0) {
			return dieBuf;
		}

		flagTA7 = strA7.charAt(0) != '?';
		if (flagTA7) { // show some tumbling rolls
			txt("033");
			txt("133" + strA7 + ":");

			for (tC7 = 1; tC7 < 6; tC7++) {
				txt("034");
				eq(strB7, "");

				for (tD7 = 0; tD7 < tB7; tD7++) {
					strB7.append(ran(dieFac)).append(' ');
				}

				txt("134" + strB7);

				try {
					Thread.sleep(100L);
				} catch (InterruptedException ex) {
				}
			}
		}

		for (tC7 = 0; tC7 < tB7; tC7++) {
			dieBuf.append((char) (ran(dieFac) + Asc0));
		}

		tC7 = dieBuf.length();

		if (!flagTA7) {
			return dieBuf;
		}

		txt("034");
		eq(strB7, "");

		for (tD7 = 0; tD7 < tC7; tD7++) {
			strB7.append(dij(dieBuf, tD7)).append(' ');
		}
		txt("534" + strB7);

		try {
			Thread.sleep(500L);
		} catch (InterruptedException ex) {
		}

		return dieBuf;
	}

	void addTo(int elm, int fld, int relChg) {
		tA7 = elm;
		tB7 = fld;
		tC7 = relChg;
		tD7 = valOut(tA7, tB7) + tC7;

		dtaIn(tA7, tB7, tD7 + "");
	}

	// direction key legend
	void shoWay() {
		txt("116         3");
		txt("136         4");

		tA7 = lblHt;
		lblHt += typHt / 2;

		txt("116     1      5");
		txt("126     2      6");

		lblHt -= typHt / 4;

		txt("126         *");

		lblHt = tA7;
	}

	// live unit at a hex: -1 off map, 0 none
	int cooOcc(int hexCoo) {
		tA7 = hexCoo;
		if (!isHex(tA7)) {
			tC7 = -1;
			return -1;
		}

		for (tB7 = untGrp, tC7 = 0; tB7 < dtaEnd; tB7++) {
			if (locElm(tB7, UntCoo, tA7 + "") > 0) {
				tB7 = elmNum;
				if (valOut(tB7, UntStr) > 0) {
					tC7 = tB7;
					break;
				}
			} else {
				break;
			}
		}

		return tC7;
	}

	boolean has(int untIndex, String fnc) {
		return wrdOut(pri(untIndex), BasFnc).indexOf(fnc) >= 0;
	}

	int sid(int untIdx) {
		tA7 = untIdx;
		tB7 = locElm(alyPoo, AlyVal, wrdOut(tA7, UntAly));
		return locElm(sidPoo, SidVal, wrdOut(tB7, AlySid));
	}

	// first row from elm on matching both fields
	int locDuo(int elm, int fld1, String valFld1, int fld2, String valFld2) {
		elmNum = elm;
		tA7 = fld1;
		eq(strA7, valFld1);
		tB7 = fld2;
		eq(strB7, valFld2);

		do {
			if (locElm(elmNum, tA7, str(strA7)) <= 0
					|| wrdOut(elmNum, tB7).equals(str(strB7))) {
				return elmNum;
			}
		} while (++elmNum <= endElm);

		elmNum = 0;
		return 0;
	}

	boolean isMob(int untIndex) {
		tA7 = untIndex;
		tB7 = valOut(tA7, UntAct) % X;
		tC7 = valOut(tA7, UntRng);
		tD7 = valOut(tA7, UntCoo);

		if ((hexTer(tD7) & 1) == 1) { // rough terrain halves movement
			tC7 = ++tC7 >> 1;
		}

		return tB7 == 0 || tB7 < tC7;
	}

	// losses against the base type: field 2 both, else range or strength
	int low(int untIdx, int fld) {
		tA7 = untIdx;
		tB7 = fld;
		tC7 = 0;
		tD7 = pri(tA7);

		if (tB7 != UntStr) {
			tC7 = valOut(tA7, UntRng) - valOut(tD7, BasRng);
		}

		if (tB7 != UntRng) {
			tC7 += valOut(tA7, UntStr) - valOut(tD7, BasStr);
		}

		return tC7;
	}

	// s starts with type, row and zone digits; type 0 clears, 2 waits for a key, above 2 reads a line
	void txt(String s) {
		eq(lineBuf, s);
		eq(inputBuf, lineBuf);
		argLg = lineBuf.length();
		txtTyp = dij(lineBuf, 0);
		tB8 = dij(lineBuf, 1);
		tC8 = dij(lineBuf, 2);

		Graphics g = getGraphics();
		txtX = (tC8 - 1) * zonWd + bdrWd + 1;
		txtY = lblHt + mapHt + tB8 * ioHt / 3 - typHt / 4 + 4;

		if (txtTyp == 0) {
			txtX--;
			txtY -= typHt * 3 / 4;
			tC8 = ioHt - (tB8 - 1) * typHt - 1;
			tB8 = ioWd - txtX;
			g.setColor(hue(BrfBkg));
			g.fillRect(txtX, txtY, tB8, tC8);
			return;
		}

		g.setColor(hue(BrfFgd));
		g.setFont(ltr);
		g.drawString(str(lineBuf).substring(txtCodLg), txtX, txtY);

		if (txtTyp == 5) { // bold
			g.drawString(str(lineBuf).substring(txtCodLg), txtX + 1, txtY);
			txtTyp = 1;
		}

		isKey = false;

		if (txtTyp == 2) {
			keyChar1 = keyChar2 = keyChar3 = keyChar4 = keyChar5 = '0';
			inpVal = 0;
		} else if (txtTyp > 2) {
			isLin = true;
		}
	}

	// draws a shape row as pen moves; '!' lifts the pen for the next move
	void shoMkr(int shapeRow, int pixX, int pixY) {
		tA8 = shapeRow;
		tB8 = pixX;
		tC8 = pixY;
		tH8 = -15;
		tD8 = mapRows[tA8].length();
		tE8 = 0;

		while (tE8 < tD8) {
			flagTA8 = true;
			tF8 = dij(mapRows[tA8], tE8++);

			if (tF8 == tH8) {
				flagTA8 = false;
				tF8 = dij(mapRows[tA8], tE8++);
			}

			tF8 = tB8 + tF8 * pixWd;
			tG8 = tC8 + dij(mapRows[tA8], tE8++) * pixWd;

			if (flagTA8) {
				bigLin(tB8, tC8, tF8, tG8);
			}
			tB8 = tF8;
			tC8 = tG8;
			tE8++;
		}
	}

	void dtaIn(int elm, int fld, String valStr) {
		eq(strA8, valStr);
		nthDiv(elm, fld);
		insStr(mapRows[tA9], begDiv, endDiv, strA8);
	}

	// unit type row of a unit
	int pri(int untIdx) {
		tA8 = untIdx;
		return locElm(untPoo, BasTyp, wrdOut(tA8, UntTyp));
	}

	// side owning the area of a hex
	int mapSid(int hexCoo) {
		tA8 = hexCoo;
		if (!isHex(tA8)) {
			return -1;
		}
		return locElm(sidPoo, SidLoc, mapRows[sidHex - 1 + tB9].charAt(tA9 - 1) + "");
	}

	boolean ptsAt(int hexCoo) {
		return isHex(hexCoo) && wrdOut(aoMap - 1 + tB9, tA9).indexOf(ptsCode) >= 0;
	}

	// 0 open, 1 rough, 2 CBR, 3 rough CBR, -1 off map
	int hexTer(int coo) {
		if (!isHex(coo)) {
			tA8 = -1;
			return -1;
		}

		tA8 = Ope;
		eq(strA8, wrdOut(aoMap - 1 + tB9, tA9));
		tB8 = strA8.length();
		if (tB8 > 0) {
			if (str(strA8).indexOf(cbrCode) >= 0) {
				tA8 = Cbr;
			}
			if ("123456".indexOf(strA8.charAt(0)) >= 0) {
				tA8++;
			}
		}

		flagTA8 = str(strA8).indexOf(ptsCode) >= 0;
		return tA8;
	}

	// first row of the block from begElm whose field equals valStr
	int locElm(int begElm, int fld, String valStr) {
		this.begElm = begElm;
		tC8 = fld;
		eq(strA8, valStr);
		elmNum = 0;

		endElm = (begElm >= untGrp ? dtaEnd
				: begElm >= sidPoo ? untGrp : begElm >= alyPoo ? sidPoo : alyPoo) - 1;
		for (tB8 = begElm; tB8 <= endElm; tB8++) {
			if (wrdOut(tB8, tC8).equals(str(strA8))) {
				elmNum = tB8;
				break;
			}
		}

		return elmNum;
	}

	boolean locHex(int coo) {
		tA8 = coo;
		if (isHex(tA8)) {
			locCoo(tA8);
		}
		return flagTA9;
	}

	// a hex of the sector: random for mode 4, else the middle one
	int secCoo(int secIx, int mode) {
		tA8 = secIx;
		tB8 = mode;
		tC8 = 0;
		tF8 = secSize[tA8];
		tF8 = tB8 == 4 ? ran(tF8) : tF8 >> 1;

		tD8 = secHex;
		rows: while (tD8 < untImg) {
			tE8 = 0;
			while (true) {
				if (tE8 >= mapColWd) {
					tD8++;
					continue rows;
				}
				if (dij(mapRows[tD8], tE8) == tA8 && ++tC8 >= tF8) {
					break;
				}
				tE8++;
			}
			break;
		}

		tD8 += topCooRow - secHex;
		tE8 += topCooCol;
		return C * tE8 + tD8;
	}

	// line of linWd pixels; a single point draws a blob
	void bigLin(int srcX, int srcY, int tgtX, int tgtY) {
		tA9 = srcX;
		tB9 = srcY;
		tC9 = tgtX;
		tD9 = tgtY;
		Graphics g = getGraphics();
		g.setColor(StdHue[linHue]);
		tJ9 = linWd;

		if (tA9 == tC9 && tB9 == tD9) {
			tF9 = tA9 + (tJ9 >> 1);
			tJ9--;
			tE9 = tA9 - (tJ9 >> 1);
		}

		tI9 = 0;
		tH9 = 0;
		flagTA9 = false;
		for (tG9 = 0; tG9 < tJ9; tG9++) {
			if (flagTA9) {
				tI9 = -++tH9;
			}
			tI9 = -tI9;
			flagTA9 = !flagTA9;

			if (tA9 == tC9) {
				if (tB9 == tD9) {
					g.drawLine(tE9 + tH9, tB9 + tI9, tF9 - tH9, tB9 + tI9);
				} else {
					g.drawLine(tA9 + tI9, tB9, tC9 + tI9, tD9);
				}
			} else {
				g.drawLine(tA9, tB9 + tI9, tC9, tD9 + tI9);
			}
		}
	}

	// neighbour of a hex in direction 1..6
	int wayHex(int srcCoo, int hexWay) {
		tA9 = srcCoo / C;
		tB9 = srcCoo % C;
		tC9 = hexWay;
		if (tC9 < 1) {
			return tF9 = C * tA9 + tB9;
		}

		tD9 = tA9 + (tC9 < 3 ? -1 : tC9 > 4 ? 1 : 0);
		tF9 = tC9 - 1 & 1;
		tG9 = tA9 & 1;
		tE9 = tB9 + tF9 - tG9;

		if (tC9 - tG9 == 3) {
			tE9 += (tF9 << 1) - 1;
		}

		return tF9 = C * tD9 + tE9;
	}

	// direction 1..6 from a hex to its neighbour
	int hexWay(int srcCoo, int tgtCoo) {
		tA9 = srcCoo / C;
		tB9 = srcCoo % C;
		tC9 = tgtCoo / C;
		tD9 = tgtCoo % C;

		return tE9 = 7 + (tC9 - tA9 << 2) + (tD9 - tB9) + (tA9 & 1) >> 1;
	}

	// pixel corner and center of a hex
	void locCoo(int hexCoo) {
		tA9 = hexCoo / C;
		tB9 = hexCoo % C;
		tC9 = bdrWd + lblWd + (tA9 - topCooCol) * sqWd + 1;
		tD9 = bdrWd + lblHt + (tB9 - topCooRow) * sqHt + hlfSqHt * (tA9 + 1 & 1) + 1;
		tE9 = tC9 + hlfSqWd;
		tF9 = tD9 + hlfSqHt;
	}

	// hex coo is 100 * column + row
	boolean isHex(int hexCoo) {
		tA9 = hexCoo / C;
		tB9 = hexCoo % C;
		return flagTA9 = tA9 >= 1 && tA9 <= mapColWd && tB9 >= 1 && tB9 <= mapRowHt;
	}

	// set up line of sight
	void losIni(int srcCoo, int tgtCoo) {
		losDst = hexDst(srcCoo, tgtCoo);
		losRun = tC9 - tA9;
		losDrp = (tB9 << 1) - (tA9 & 1);
		losRis = (tD9 << 1) - (losDrp + (tC9 & 1));
		losTri = tA9 * losDst + (losDst >> 1);
		losRol = losRis < 0 ? losDst - 1 : 0;
		losStp = 1;
	}

	// hex at step losStp of the line of sight
	int losHex() {
		tA9 = (losStp * losRun + losTri) / losDst;
		tB9 = tA9 & 1;
		tB9 = ((losStp * losRis - losRol) / losDst + losDrp + (tB9 ^ 1) >> 1) + tB9;
		return tC9 = C * tA9 + tB9;
	}

	int hexDst(int srcCoo, int tgtCoo) {
		tA9 = srcCoo / C;
		tB9 = srcCoo % C;
		tC9 = tgtCoo / C;
		tD9 = tgtCoo % C;

		tE9 = Math.abs(tC9 - tA9);
		tF9 = tD9 - tB9;

		if (tF9 == 0) {
			return tE9;
		}

		tG9 = tA9 & 1;
		tH9 = -1;

		if (tF9 > 0) {
			tG9 ^= 1;
			tH9 = 1;
		}

		tG9 = tH9 * (tE9 + tG9 >> 1);

		if (Math.abs(tF9) > Math.abs(tG9)) {
			tE9 += Math.abs(tF9 - tG9);
		}

		return tE9;
	}

	// numeric field value; 0 if not a number
	int valOut(int elm, int fld) {
		return tC9 = "+-0123456789".indexOf(wrdOut(elm, fld).charAt(0)) < 0 ? 0
				: Integer.parseInt(str(tmpStr).substring(tmpStr.charAt(0) == '+' ? 1 : 0));
	}

	String wrdOut(int elm, int fld) {
		nthDiv(elm, fld);
		eq(tmpStr, str(mapRows[tA9]).substring(begDiv, endDiv));
		return str(tmpStr);
	}

	// bounds of the nth field of a row
	void nthDiv(int elm, int fld) {
		tA9 = elm;
		tB9 = fld;

		for (begDiv = 0, tC9 = tB9; tC9 > 0; tC9--) {
			endDiv = str(mapRows[tA9]).indexOf(divChar, begDiv);
			if (tC9 > 1 && endDiv != -1) {
				begDiv = endDiv + 1;
			}
		}
		if (endDiv == -1) {
			endDiv = mapRows[tA9].length();
		}
	}

	// 1..argA, or argA itself below 2
	int ran(int argA) {
		tA9 = argA;
		if (tA9 < 2) {
			return tA9;
		}

		tB9 = (int) (tA9 * Math.random());
		return ++tB9;
	}

	int dij(StringBuffer strValue, int index) {
		return dij(str(strValue), index);
	}

	// digit value of a char
	int dij(String strValue, int index) {
		eq(tmpStr, strValue);
		tA9 = index;
		return tmpStr.charAt(tA9) - Asc0;
	}

	// letters to hex coo
	int cnvCoo(StringBuffer coo) {
		eq(tmpStr, ("" + coo).toUpperCase());
		tB9 = 64;
		tC9 = tmpStr.charAt(0) - tB9;
		tD9 = tmpStr.charAt(1) - tB9;

		tE9 = C * tC9 + tD9;

		return tE9;
	}

	// hex coo to letters
	String cnvCoo(int hexId) {
		tA9 = hexId;
		tB9 = 64;
		return ("" + (char) (tA9 / C + tB9) + (char) (tA9 % C + tB9)).toUpperCase();
	}

	// leaves the centering offset in tC9
	String ctrStr(String text, int wScrn) {
		tA9 = wScrn;
		tB9 = getGraphics().getFontMetrics(ltr).stringWidth(text);
		tC9 = tA9 - tB9 >> 1;
		return text;
	}

	// largest font fitting the width, negative size for bold; offset in tD9
	void fitStr(String text, int ptSize, int maxWd) {
		eq(tmpStr, text);
		tA9 = ptSize;
		tB9 = maxWd;

		Graphics g = getGraphics();
		ltrPt = Math.abs(tA9) + 1;
		do {
			ltr = new Font("SansSerif", tA9 > 0 ? Font.PLAIN : Font.BOLD, --ltrPt);
			FontMetrics fm = g.getFontMetrics(ltr);
			tC9 = fm.stringWidth(text);
			flagTA9 = text.equals(startPrompt) && fm.getHeight() > sqHt;
		} while (flagTA9 || tC9 > tB9);

		tD9 = tB9 - tC9 >> 1;
	}

	Color hue(int hueSlot) {
		return StdHue[hues[hueSlot]];
	}

	void insStr(StringBuffer buf, int startPos, StringBuffer ins) {
		insStr(buf, startPos, startPos, ins);
	}

	void insStr(StringBuffer buf, int startPos, String ins) {
		insStr(buf, startPos, startPos, ins);
	}

	void insStr(StringBuffer buf, int startPos, int endPos, StringBuffer ins) {
		insStr(buf, startPos, endPos, str(ins));
	}

	// replaces startPos..endPos of buf with ins
	void insStr(StringBuffer buf, int startPos, int endPos, String ins) {
		eq(insBuf, buf);
		eqs(buf, str(insBuf).substring(0, startPos)).append(ins).append(str(insBuf).substring(endPos));
	}

	StringBuffer eqs(int row, StringBuffer strSrc) {
		return eqs(mapRows[row], strSrc);
	}

	StringBuffer eqs(StringBuffer strTgt, StringBuffer strSrc) {
		return eqs(strTgt, str(strSrc));
	}

	StringBuffer eqs(int row, String strSrc) {
		return eqs(mapRows[row], strSrc);
	}

	StringBuffer eqs(StringBuffer strTgt, String strSrc) {
		eq(strTgt, strSrc);
		return strTgt;
	}

	void eq(int row, StringBuffer strSrc) {
		eq(mapRows[row], strSrc);
	}

	void eq(StringBuffer strTgt, StringBuffer strSrc) {
		eq(strTgt, str(strSrc));
	}

	void eq(int row, String strSrc) {
		eq(mapRows[row], strSrc);
	}

	void eq(StringBuffer strTgt, String strSrc) {
		strTgt.setLength(0);
		strTgt.append(strSrc);
	}

	String str(StringBuffer aStringBuffer) {
		return aStringBuffer.toString();
	}
}
