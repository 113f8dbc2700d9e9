/*
 * Runs a modal dialog for editing game settings stage by stage. The list on the left holds a
 * default row at index 0, followed by numbered stages. The centre shows one FDBSetFile's values as
 * spinners, colour buttons, wall checkboxes and a background image field. Choosing a row reads
 * that row's data from fileIO into defaultSetFile or stageSetFile and copies it into the controls.
 * Saving copies the controls back into the same object and writes it through fileIO; numbered
 * stages are read and written with defaultSetFile passed along. Closing the window or pressing the
 * end button removes unused background images and restarts the puzzle in the owner frame.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FDBSetDialog extends JDialog implements ActionListener, ListSelectionListener, WindowListener {
	private static final long serialVersionUID = 0;

	/**
	 * Text shown in backImage when there is no background image. transferDataToSetfile compares
	 * the field against this constant to store a null image, so both directions must use this same
	 * value.
	 */
	private static final String NO_IMAGE = " - ";

	FDBFrame frame;
	FDBFileIO fileIO;
	/**
	 * Holds the default-row settings. It is reloaded from fileIO whenever row 0 is shown, and it
	 * is passed as the base when numbered stages are loaded and serialized.
	 */
	FDBSetFile defaultSetFile;
	/**
	 * One object is reused for every numbered stage. Each selection overwrites it from fileIO, so
	 * it reflects only the row currently shown.
	 */
	FDBSetFile stageSetFile;

	DefaultListModel listModelStage = new DefaultListModel();
	JList listStage = new JList(listModelStage);
	/**
	 * Each model takes (initial, minimum, maximum, step), and a null bound leaves that side open.
	 * Only clearRate and itemRate are capped, both at 100.
	 */
	SpinnerNumberModel barsLength = new SpinnerNumberModel(100, 1, null, 10); //バー
	JButton barsColor = new JButton();
	SpinnerNumberModel barsOverhang = new SpinnerNumberModel(15, 1, null, 1);
	/**
	 * Zero in this spinner stands for the stored value -2; transferDataToPanel and
	 * transferDataToSetfile convert between the two.
	 */
	SpinnerNumberModel ballCount = new SpinnerNumberModel(5, -1, null, 1); //ボール
	SpinnerNumberModel ballSpeed = new SpinnerNumberModel(15, 1, null, 1);
	SpinnerNumberModel ballRadius = new SpinnerNumberModel(10, 1, null, 1);
	JButton ballColor = new JButton();
	JCheckBox wallUp = new JCheckBox("上を閉じる"); //壁
	JCheckBox wallDown = new JCheckBox("下を閉じる");
	JCheckBox wallLeft = new JCheckBox("左を閉じる");
	JCheckBox wallRight = new JCheckBox("右を閉じる");
	JButton backColor = new JButton(); //背景
	JTextField backImage = new JTextField(NO_IMAGE);
	JButton backImageSelect = new JButton("画像選択");
	JButton backImageDelete = new JButton("取り消し");
	/**
	 * Non-null only after an image is picked in this dialog, and cleared on every reload of the
	 * panel. A non-null value tells Save to copy the file through fileIO.
	 */
	File backImageFile = null;
	SpinnerNumberModel lifeupScore = new SpinnerNumberModel(500, 0, null, 100); //その他
	/**
	 * Both bounds are null, so any integer, including negative ones, can be entered.
	 */
	SpinnerNumberModel powerEffect = new SpinnerNumberModel(5, null, null, 1);
	SpinnerNumberModel clearRate = new SpinnerNumberModel(100, 0, 100, 1);
	SpinnerNumberModel frontLine = new SpinnerNumberModel(15, 1, null, 1);
	SpinnerNumberModel itemRate = new SpinnerNumberModel(15, 0, 100, 1); //アイテム
	SpinnerNumberModel itemBarLong = new SpinnerNumberModel(6, 0, null, 1);
	SpinnerNumberModel itemBarShort = new SpinnerNumberModel(6, 0, null, 1);
	SpinnerNumberModel itemBallBig = new SpinnerNumberModel(6, 0, null, 1);
	SpinnerNumberModel itemBallSmall = new SpinnerNumberModel(6, 0, null, 1);
	SpinnerNumberModel itemSpeedUp = new SpinnerNumberModel(6, 0, null, 1);
	SpinnerNumberModel itemSpeedDown = new SpinnerNumberModel(6, 0, null, 1);
	SpinnerNumberModel itemLifeUp = new SpinnerNumberModel(2, 0, null, 1);
	SpinnerNumberModel itemLifeDown = new SpinnerNumberModel(2, 0, null, 1);
	SpinnerNumberModel itemBlockIncrease = new SpinnerNumberModel(2, 0, null, 1);
	SpinnerNumberModel itemBlockDecrease = new SpinnerNumberModel(2, 0, null, 1);
	SpinnerNumberModel itemScoreUp = new SpinnerNumberModel(2, 0, null, 1);
	SpinnerNumberModel itemScoreDown = new SpinnerNumberModel(2, 0, null, 1);
	SpinnerNumberModel itemBlockHide = new SpinnerNumberModel(2, 0, null, 1);
	SpinnerNumberModel itemGoThrough = new SpinnerNumberModel(1, 0, null, 1);
	SpinnerNumberModel itemKeepIn = new SpinnerNumberModel(1, 0, null, 1);
	SpinnerNumberModel itemBallIncrease = new SpinnerNumberModel(1, 0, null, 1);
	JButton buttonDelete = new JButton("ステージ初期化"); //保存
	JButton buttonSave = new JButton("ステージ保存");
	JButton buttonEnd = new JButton("終了");

	/**
	 * Index of the row whose data the controls show. Index 0 is the default row and index n is
	 * stage n, matching the order built in makeStageList.
	 */
	int selected;

	public FDBSetDialog(FDBFrame frm, FDBFileIO fIO) {
		super(frm, "ステージ設定", true);
		frame = frm;
		fileIO = fIO;
		defaultSetFile = new FDBSetFile(frame);
		stageSetFile = new FDBSetFile(frame);

		// This runs before the list listener is registered near the end of the constructor, so its
		// setSelectedIndex(0) does not load any data. Until setLatestData or a selection loads
		// real data, the controls keep their spinner defaults.
		makeStageList(30);

		JPanel panelStage = new JPanel();

		JScrollPane scPanel = new JScrollPane(listStage);

		scPanel.setPreferredSize(new Dimension(120, 400));

		panelStage.add(scPanel);

		JPanel panelSetBar = new JPanel();

		panelSetBar.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "バー"));
		panelSetBar.setLayout(new BorderLayout());

		JPanel panelSetBarA = new JPanel();
		JPanel panelSetBarB = new JPanel();

		// Four rows for three entries leave the bottom cell empty, matching the four-row ball,
		// wall and background panels.
		panelSetBarA.setLayout(new GridLayout(4, 1));
		panelSetBarB.setLayout(new GridLayout(4, 1));

		panelSetBarA.add(new JLabel("幅"));
		panelSetBarB.add(new JSpinner(barsLength));
		barsColor.setBackground(Color.BLACK);
		panelSetBarA.add(new JLabel("色"));
		panelSetBarB.add(barsColor);
		panelSetBarA.add(new JLabel("高さ"));
		panelSetBarB.add(new JSpinner(barsOverhang));

		panelSetBar.add(panelSetBarA, BorderLayout.CENTER);
		panelSetBar.add(panelSetBarB, BorderLayout.EAST);

		JPanel panelSetBall = new JPanel();

		panelSetBall.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "ボール"));
		panelSetBall.setLayout(new BorderLayout());

		JPanel panelSetBallA = new JPanel();
		JPanel panelSetBallB = new JPanel();

		panelSetBallA.setLayout(new GridLayout(4, 1));
		panelSetBallB.setLayout(new GridLayout(4, 1));

		panelSetBallA.add(new JLabel("個数"));
		panelSetBallB.add(new JSpinner(ballCount));
		panelSetBallA.add(new JLabel("速度"));
		panelSetBallB.add(new JSpinner(ballSpeed));
		panelSetBallA.add(new JLabel("半径"));
		panelSetBallB.add(new JSpinner(ballRadius));
		ballColor.setBackground(Color.BLACK);
		panelSetBallA.add(new JLabel("色"));
		panelSetBallB.add(ballColor);

		panelSetBall.add(panelSetBallA, BorderLayout.CENTER);
		panelSetBall.add(panelSetBallB, BorderLayout.EAST);

		JPanel panelSetWall = new JPanel();

		panelSetWall.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "壁"));
		panelSetWall.setLayout(new GridLayout(4, 1));

		panelSetWall.add(wallUp);
		panelSetWall.add(wallDown);
		panelSetWall.add(wallLeft);
		panelSetWall.add(wallRight);

		JPanel panelSetBack = new JPanel();

		panelSetBack.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "背景"));
		panelSetBack.setLayout(new BorderLayout());

		JPanel panelSetBackA = new JPanel();
		JPanel panelSetBackB = new JPanel();

		panelSetBackA.setLayout(new GridLayout(4, 1));
		panelSetBackB.setLayout(new GridLayout(4, 1));

		backColor.setBackground(Color.WHITE);
		panelSetBackA.add(new JLabel("色"));
		panelSetBackB.add(backColor);
		backImage.setEditable(false);
		panelSetBackA.add(new JLabel("画像"));
		panelSetBackB.add(backImage);
		// GridLayout fills cells in add order, so these blank labels keep the label column in step
		// with the button column beside it.
		panelSetBackA.add(new JLabel(""));
		panelSetBackB.add(backImageSelect);
		panelSetBackA.add(new JLabel(""));
		panelSetBackB.add(backImageDelete);

		panelSetBack.add(panelSetBackA, BorderLayout.CENTER);
		panelSetBack.add(panelSetBackB, BorderLayout.EAST);

		JPanel panelSetOther = new JPanel();

		panelSetOther.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "その他"));
		panelSetOther.setLayout(new BorderLayout());

		JPanel panelSetOtherA = new JPanel();
		JPanel panelSetOtherB = new JPanel();

		panelSetOtherA.setLayout(new GridLayout(4, 1));
		panelSetOtherB.setLayout(new GridLayout(4, 1));

		panelSetOtherA.add(new JLabel("ボールが増加する得点"));
		panelSetOtherB.add(new JSpinner(lifeupScore));
		panelSetOtherA.add(new JLabel("反発力の強さ"));
		panelSetOtherB.add(new JSpinner(powerEffect));
		panelSetOtherA.add(new JLabel("何％破壊でクリアーか"));
		panelSetOtherB.add(new JSpinner(clearRate));
		panelSetOtherA.add(new JLabel("バーとブロックの隙間"));
		panelSetOtherB.add(new JSpinner(frontLine));

		panelSetOther.add(panelSetOtherA, BorderLayout.CENTER);
		panelSetOther.add(panelSetOtherB, BorderLayout.EAST);

		JPanel panelSetItem = new JPanel();

		panelSetItem.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "アイテム"));
		panelSetItem.setLayout(new GridLayout(1, 2));

		JPanel panelSetItemA = new JPanel();

		panelSetItemA.setLayout(new BorderLayout());

		JPanel panelSetItemAL = new JPanel();
		JPanel panelSetItemAR = new JPanel();

		// Ten rows: the rate spinner, a header row and eight item kinds. The right-hand half also
		// has ten rows with a blank first row, so both headers line up.
		panelSetItemAL.setLayout(new GridLayout(10, 1));
		panelSetItemAR.setLayout(new GridLayout(10, 1));

		panelSetItemAL.add(new JLabel("出現割合（％）"));
		panelSetItemAR.add(new JSpinner(itemRate));
		panelSetItemAL.add(new JLabel("[種類]"));
		panelSetItemAR.add(new JLabel("[比率]"));
		panelSetItemAL.add(new JLabel("バー拡張"));
		panelSetItemAR.add(new JSpinner(itemBarLong));
		panelSetItemAL.add(new JLabel("バー短縮"));
		panelSetItemAR.add(new JSpinner(itemBarShort));
		panelSetItemAL.add(new JLabel("ボール拡大"));
		panelSetItemAR.add(new JSpinner(itemBallBig));
		panelSetItemAL.add(new JLabel("ボール縮小"));
		panelSetItemAR.add(new JSpinner(itemBallSmall));
		panelSetItemAL.add(new JLabel("速度増加"));
		panelSetItemAR.add(new JSpinner(itemSpeedUp));
		panelSetItemAL.add(new JLabel("速度減少"));
		panelSetItemAR.add(new JSpinner(itemSpeedDown));
		panelSetItemAL.add(new JLabel("ボール増加"));
		panelSetItemAR.add(new JSpinner(itemLifeUp));
		panelSetItemAL.add(new JLabel("ボール減少"));
		panelSetItemAR.add(new JSpinner(itemLifeDown));

		panelSetItemA.add(panelSetItemAL, BorderLayout.CENTER);
		panelSetItemA.add(panelSetItemAR, BorderLayout.EAST);

		JPanel panelSetItemB = new JPanel();

		panelSetItemB.setLayout(new BorderLayout());

		JPanel panelSetItemBL = new JPanel();
		JPanel panelSetItemBR = new JPanel();

		panelSetItemBL.setLayout(new GridLayout(10, 1));
		panelSetItemBR.setLayout(new GridLayout(10, 1));

		// This blank pair sits beside the rate row of the left half, so both [種類]/[比率] header rows
		// fall on the same line.
		panelSetItemBL.add(new JLabel(""));
		panelSetItemBR.add(new JLabel(""));
		panelSetItemBL.add(new JLabel("　[種類]"));
		panelSetItemBR.add(new JLabel("[比率]"));
		panelSetItemBL.add(new JLabel("　ブロック増加"));
		panelSetItemBR.add(new JSpinner(itemBlockIncrease));
		panelSetItemBL.add(new JLabel("　ブロック減少"));
		panelSetItemBR.add(new JSpinner(itemBlockDecrease));
		panelSetItemBL.add(new JLabel("　得点増加"));
		panelSetItemBR.add(new JSpinner(itemScoreUp));
		panelSetItemBL.add(new JLabel("　得点減少"));
		panelSetItemBR.add(new JSpinner(itemScoreDown));
		panelSetItemBL.add(new JLabel("　ブロック不可視"));
		panelSetItemBR.add(new JSpinner(itemBlockHide));
		panelSetItemBL.add(new JLabel("　ブロック貫通"));
		panelSetItemBR.add(new JSpinner(itemGoThrough));
		panelSetItemBL.add(new JLabel("　ボール保持"));
		panelSetItemBR.add(new JSpinner(itemKeepIn));
		panelSetItemBL.add(new JLabel("　ボール分裂"));
		panelSetItemBR.add(new JSpinner(itemBallIncrease));

		panelSetItemB.add(panelSetItemBL, BorderLayout.CENTER);
		panelSetItemB.add(panelSetItemBR, BorderLayout.EAST);

		panelSetItem.add(panelSetItemA);
		panelSetItem.add(panelSetItemB);

		// A single gbc is reused for every panel. setConstraints stores a copy of its current
		// values, so setPanelPos must set all four position fields on each call.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		GridBagLayout gbl = new GridBagLayout();

		JPanel panelSet = new JPanel();

		panelSet.setLayout(gbl);
		// Row 0 holds bar, ball and background in columns 0 to 2. Row 1 holds the wall panel at
		// column 0 and the other panel spanning columns 1 and 2. Row 2 holds the items.
		setPanelPos(gbc, gbl, 0, 0, 1, 1, panelSetBar);
		panelSet.add(panelSetBar);
		setPanelPos(gbc, gbl, 1, 0, 1, 1, panelSetBall);
		panelSet.add(panelSetBall);
		setPanelPos(gbc, gbl, 0, 1, 1, 1, panelSetWall);
		panelSet.add(panelSetWall);
		setPanelPos(gbc, gbl, 2, 0, 1, 1, panelSetBack);
		panelSet.add(panelSetBack);
		setPanelPos(gbc, gbl, 1, 1, 2, 1, panelSetOther);
		panelSet.add(panelSetOther);
		// A width and height of 0 equal GridBagConstraints.REMAINDER, so the item panel takes the
		// rest of row 2.
		setPanelPos(gbc, gbl, 0, 2, 0, 0, panelSetItem);
		panelSet.add(panelSetItem);

		JPanel panelBtn = new JPanel();

		panelBtn.add(buttonDelete);
		panelBtn.add(buttonSave);
		panelBtn.add(buttonEnd);

		setLayout(new BorderLayout());

		add(panelStage, BorderLayout.WEST);
		add(panelSet, BorderLayout.CENTER);
		add(panelBtn, BorderLayout.SOUTH);

		listStage.addListSelectionListener(this);
		ballColor.addActionListener(this);
		barsColor.addActionListener(this);
		wallUp.addActionListener(this);
		wallDown.addActionListener(this);
		wallLeft.addActionListener(this);
		wallRight.addActionListener(this);
		backColor.addActionListener(this);
		backImageSelect.addActionListener(this);
		backImageDelete.addActionListener(this);
		buttonDelete.addActionListener(this);
		buttonSave.addActionListener(this);
		buttonEnd.addActionListener(this);
		addWindowListener(this);

		// pack sizes the dialog from the preferred sizes, including the 120x400 list pane. A null
		// argument centres the dialog on the screen.
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Writes the grid position and span into the shared gbc and registers that layout for panel.
	 * The panel still has to be added to its container separately.
	 */
	private void setPanelPos(GridBagConstraints gbc, GridBagLayout gbl, int x, int y, int w, int h, JPanel panel) {
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbl.setConstraints(panel, gbc);
	}

	/**
	 * Rebuilds the list as one default row plus num stage rows, so the model size is num + 1, and
	 * size - 1 elsewhere gives the stage count. Each label gets the string fileIO returns for that
	 * file in the work folder appended. Example: num 3 gives default, stage 1, stage 2, stage 3,
	 * with row 0 selected. Once the listener is registered, setSelectedIndex(0) also fires
	 * valueChanged.
	 */
	private void makeStageList(int num) {
		listModelStage.clear();
		listModelStage.addElement("default" + fileIO.checkDefaultStageFileInWorkFolder());
		for (int n = 1; n <= num; n++) {
			listModelStage.addElement("stage " + n + fileIO.checkFileInWorkFolder(FDBFileIO.getTargetStageFileName(n)));
		}
		listStage.setSelectedIndex(0);
		selected = 0;
	}

	/**
	 * Relabels only the selected row after its file was written or deleted. It uses the same label
	 * format as makeStageList, so the rebuilt and refreshed labels stay alike.
	 */
	private void changeSelectedListElement() {
		if (selected == 0) {
			listModelStage.set(0, "default" + fileIO.checkDefaultStageFileInWorkFolder());
		} else {
			listModelStage.set(selected, "stage " + selected + fileIO.checkFileInWorkFolder(FDBFileIO.getTargetStageFileName(selected)));
		}
	}

	/**
	 * Keeps a reference to the caller's object rather than a copy, so the later setDefaultData and
	 * Save calls change it in place. It then rebuilds the list for stg stages and shows row 0.
	 */
	public void setLatestData(FDBSetFile defSetFile, int stg) {
		defaultSetFile = defSetFile;
		makeStageList(stg);
		reflectSelectedStageToPanel();
	}

	/**
	 * Copies every field of set into the controls. It also clears backImageFile, so an image that
	 * was picked but not saved is dropped whenever a row is shown again.
	 */
	private void transferDataToPanel(FDBSetFile set) {
		lifeupScore.setValue(set.lifeupScore);
		powerEffect.setValue(set.powerEffect);
		// Example: a stored 3 shows as 3, while a stored -2 shows as 0 and is saved back as -2.
		if (set.ballCount == -2) {
			ballCount.setValue(0);
		} else {
			ballCount.setValue(set.ballCount);
		}
		ballSpeed.setValue(set.ballSpeed);
		ballRadius.setValue(set.ballRadius);
		ballColor.setBackground(set.ballColor);
		barsLength.setValue(set.barsLength);
		barsColor.setBackground(set.barsColor);
		barsOverhang.setValue(set.barsOverhang);
		// The direction array is indexed by FDBPuzzle's side constants; the same four indices are
		// read back in transferDataToSetfile.
		wallUp.setSelected(set.direction[FDBPuzzle.UP]);
		wallDown.setSelected(set.direction[FDBPuzzle.DOWN]);
		wallLeft.setSelected(set.direction[FDBPuzzle.LEFT]);
		wallRight.setSelected(set.direction[FDBPuzzle.RIGHT]);
		clearRate.setValue(set.clearRate);
		frontLine.setValue(set.frontLine);
		backColor.setBackground(set.backColor);
		if (set.backImage == null) {
			backImage.setText(NO_IMAGE);
		} else {
			// Only a name derived from the stored path is shown. When no new file has been picked,
			// transferDataToSetfile rebuilds the path from this text.
			backImage.setText(FDBFileIO.changeImagePathToName(set.backImage));
		}
		backImageFile = null;
		itemRate.setValue(set.itemRate);
		// Row n of itemRatio pairs opposite items at columns 0 and 1, while rows 3, 4, 5 and 9 use
		// only column 0. transferDataToSetfile writes the same cells from the same spinners, so
		// both mappings must change together.
		itemBarLong.setValue(set.itemRatio[0][0]);
		itemBarShort.setValue(set.itemRatio[0][1]);
		itemBallBig.setValue(set.itemRatio[1][0]);
		itemBallSmall.setValue(set.itemRatio[1][1]);
		itemSpeedUp.setValue(set.itemRatio[2][0]);
		itemSpeedDown.setValue(set.itemRatio[2][1]);
		itemBlockHide.setValue(set.itemRatio[3][0]);
		itemGoThrough.setValue(set.itemRatio[4][0]);
		itemKeepIn.setValue(set.itemRatio[5][0]);
		itemLifeUp.setValue(set.itemRatio[6][0]);
		itemLifeDown.setValue(set.itemRatio[6][1]);
		itemBlockIncrease.setValue(set.itemRatio[7][0]);
		itemBlockDecrease.setValue(set.itemRatio[7][1]);
		itemScoreUp.setValue(set.itemRatio[8][0]);
		itemScoreDown.setValue(set.itemRatio[8][1]);
		itemBallIncrease.setValue(set.itemRatio[9][0]);
	}

	/**
	 * The reverse of transferDataToPanel, writing into set in place. The models were built from
	 * Integer values, and the (int) casts rely on them still holding Integers.
	 */
	private void transferDataToSetfile(FDBSetFile set) {
		set.lifeupScore = (int) lifeupScore.getValue();
		set.powerEffect = (int) powerEffect.getValue();
		int ballCountValue = (int) ballCount.getValue();
		if (ballCountValue == 0) {
			set.ballCount = -2;
		} else {
			set.ballCount = ballCountValue;
		}
		set.ballSpeed = (int) ballSpeed.getValue();
		set.ballRadius = (int) ballRadius.getValue();
		set.ballColor = ballColor.getBackground();
		set.barsLength = (int) barsLength.getValue();
		set.barsColor = barsColor.getBackground();
		set.barsOverhang = (int) barsOverhang.getValue();
		set.direction[FDBPuzzle.UP] = wallUp.isSelected();
		set.direction[FDBPuzzle.DOWN] = wallDown.isSelected();
		set.direction[FDBPuzzle.LEFT] = wallLeft.isSelected();
		set.direction[FDBPuzzle.RIGHT] = wallRight.isSelected();
		set.clearRate = (int) clearRate.getValue();
		set.frontLine = (int) frontLine.getValue();
		set.backColor = backColor.getBackground();
		// There are three cases. The placeholder text stores null. A freshly picked file stores a
		// path built from its name. Otherwise the path is rebuilt from the displayed name of the
		// loaded image.
		if (backImage.getText().equals(NO_IMAGE)) {
			set.backImage = null;
		} else {
			if (backImageFile == null){
				set.backImage = FDBFileIO.changeImageNameToPath(backImage.getText());
			} else {
				set.backImage = FDBFileIO.changeImageNameToPath(backImageFile.getName());
			}
		}
		set.itemRate = (int) itemRate.getValue();
		set.itemRatio[0][0] = (int) itemBarLong.getValue();
		set.itemRatio[0][1] = (int) itemBarShort.getValue();
		set.itemRatio[1][0] = (int) itemBallBig.getValue();
		set.itemRatio[1][1] = (int) itemBallSmall.getValue();
		set.itemRatio[2][0] = (int) itemSpeedUp.getValue();
		set.itemRatio[2][1] = (int) itemSpeedDown.getValue();
		set.itemRatio[3][0] = (int) itemBlockHide.getValue();
		set.itemRatio[4][0] = (int) itemGoThrough.getValue();
		set.itemRatio[5][0] = (int) itemKeepIn.getValue();
		set.itemRatio[6][0] = (int) itemLifeUp.getValue();
		set.itemRatio[6][1] = (int) itemLifeDown.getValue();
		set.itemRatio[7][0] = (int) itemBlockIncrease.getValue();
		set.itemRatio[7][1] = (int) itemBlockDecrease.getValue();
		set.itemRatio[8][0] = (int) itemScoreUp.getValue();
		set.itemRatio[8][1] = (int) itemScoreDown.getValue();
		set.itemRatio[9][0] = (int) itemBallIncrease.getValue();
	}

	/**
	 * Reads the selected row from fileIO instead of from memory, so any unsaved edits on the
	 * previous row are discarded when the selection changes. Row 0 fills defaultSetFile; other
	 * rows fill the shared stageSetFile, with defaultSetFile passed along.
	 */
	private void reflectSelectedStageToPanel() {
		if (selected == 0) {
			defaultSetFile.setDefaultData(fileIO.getStageData(0));
			transferDataToPanel(defaultSetFile);
		} else {
			stageSetFile.setStageData(fileIO.getStageData(selected), false, defaultSetFile);
			transferDataToPanel(stageSetFile);
		}
	}

	/**
	 * Dispatches on the identity of the event source, since every button, checkbox and the window
	 * report to this single listener.
	 */
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();
		// Reset: for row 0, fileIO rebuilds the default file using the stage count (model size
		// minus the default row, for example 31 - 1 = 30); for a stage, its file is deleted. The
		// row is then reloaded and relabelled, and the puzzle is told of the change.
		if (object == buttonDelete) {
			if (selected == 0) {
				fileIO.makeFirstStageFile(listModelStage.getSize() - 1);
			} else {
				fileIO.deleteStageFile(selected);
			}
			reflectSelectedStageToPanel();
			changeSelectedListElement();
			fileIO.changePuzzle(false);
		} else if (object == buttonSave) {
			// Save splits on the row the same way: the controls go into the matching set file,
			// which is then serialized, and stage data is serialized with defaultSetFile passed
			// along.
			if (selected == 0) {
				transferDataToSetfile(defaultSetFile);
				fileIO.makeStageFile(0, defaultSetFile.getDefaultDataString());
			} else {
				transferDataToSetfile(stageSetFile);
				fileIO.makeStageFile(selected, stageSetFile.getStageDataString(defaultSetFile));
			}
			// Copies only an image picked since the last reload; for an image loaded from a stage,
			// only its name is kept.
			if (backImageFile != null) {
				fileIO.copyBackImage(backImageFile);
			}
			changeSelectedListElement();
			fileIO.changePuzzle(false);
		} else if (object == buttonEnd) {
			fileIO.deleteUselessBackImages(listModelStage.getSize() - 1);
			frame.restartPuzzle(true);
			setVisible(false);
		} else if (object == ballColor) {
			// The button's background serves as the stored colour, and transferDataToSetfile reads
			// it back from there.
			ballColor.setBackground(selectColor(ballColor));
		} else if (object == barsColor) {
			barsColor.setBackground(selectColor(barsColor));
		} else if (object == backColor) {
			backColor.setBackground(selectColor(backColor));
		} else if (object == backImageSelect) {
			// The current backImageFile is passed to the chooser. A cancelled chooser returns
			// null, which leaves both the field and the previous choice unchanged.
			File file = fileIO.chooseFileOnLoad("背景画像を選択", "選択", backImageFile, null);
			if (file != null) {
				backImage.setText(file.getName());
				backImageFile = file;
			}
		} else if (object == backImageDelete) {
			backImage.setText(NO_IMAGE);
			backImageFile = null;
		} else if (object == wallUp) {
			// Any wall toggle goes through checkWallOpen, which stops all four sides from being
			// closed at once.
			checkWallOpen();
		} else if (object == wallDown) {
			checkWallOpen();
		} else if (object == wallLeft) {
			checkWallOpen();
		} else if (object == wallRight) {
			checkWallOpen();
		}
	}

	/**
	 * With a single-click range selection, min and max hold the old and the new row. Whichever one
	 * differs from selected is the new row, and it is kept as the only selection. setSelectedIndex
	 * fires this method again; on that call min, max and selected are equal, so the selection
	 * stays where it is. An empty selection (a ctrl-click on the selected row, or the list being
	 * cleared) keeps selected and the panel on the last chosen row.
	 */
	public void valueChanged(ListSelectionEvent e) {
		int first = listStage.getMinSelectionIndex();
		int last = listStage.getMaxSelectionIndex();
		if (first == -1) {
			return;
		}
		if (first == selected) {
			listStage.setSelectedIndex(last);
			selected = last;
		} else {
			listStage.setSelectedIndex(first);
			selected = first;
		}
		reflectSelectedStageToPanel();
	}

	/**
	 * These callbacks are empty; only windowClosing acts.
	 */
	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	/**
	 * Closing through the title bar runs the same cleanup as the end button. Hiding is left to the
	 * dialog's default close operation.
	 */
	public void windowClosing(WindowEvent e) {
		fileIO.deleteUselessBackImages(listModelStage.getSize() - 1);
		frame.restartPuzzle(true);
	}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}

	/**
	 * Returns the chosen colour, or the button's current background when the chooser is cancelled
	 * and returns null. Callers can therefore assign the result without checking it.
	 */
	private Color selectColor(JButton button) {
		Color color = JColorChooser.showDialog(frame, "背景色を選択", button.getBackground());
		if (color != null) {
			return color;
		} else {
			return button.getBackground();
		}
	}

	/**
	 * When all four boxes end up checked, this always clears the bottom one, whichever box was
	 * clicked. Example: up, left and right are closed and down is clicked, so down is unset again.
	 * With down already closed and right clicked last, down is still the box that gets cleared.
	 */
	private void checkWallOpen() {
		if (wallUp.isSelected() && wallDown.isSelected() && wallLeft.isSelected() && wallRight.isSelected()) {
			wallDown.setSelected(false);
		}
	}
}
