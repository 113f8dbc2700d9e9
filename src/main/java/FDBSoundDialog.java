/*
 * Modal dialog that picks the puzzle's sound-effect setting as a code from 0 to 3: built-in (0),
 * none (1), or files copied from a folder the user picks, as au (2) or wav (3). The three radio
 * buttons share one group, and each change among them reruns enableButton. That keeps the folder
 * button and type combo active only for the folder choice, and OK active only for the other two. A
 * confirmed choice is stored through the frame, followed by changePuzzle(false), a puzzle restart
 * and hiding the dialog; cancel only hides it.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FDBSoundDialog extends JDialog implements ActionListener, ChangeListener{

	private static final long serialVersionUID = 0L;

	FDBFrame frame;
	FDBFileIO fileIO;
	JRadioButton defaultRadio = new JRadioButton("内部");
	JRadioButton offRadio = new JRadioButton("なし");
	JRadioButton folderRadio = new JRadioButton("外部から取り込み");
	JComboBox typeCombo = new JComboBox(new String[]{"au","wav"});
	JButton buttonFolder = new JButton("フォルダ選択");
	JButton buttonOk = new JButton("了解");
	JButton buttonCancel = new JButton("取消");
	
	public FDBSoundDialog(FDBFrame frm,FDBFileIO fIO){
		super(frm,"効果音指定",true);
		frame = frm;
		fileIO =fIO;
		
		// ラジオ選択部分
		ButtonGroup bg = new ButtonGroup();
		bg.add(defaultRadio);
		bg.add(offRadio);
		bg.add(folderRadio);
		defaultRadio.setSelected(true);
		// Called by hand here because the change listeners are attached only further down, so
		// selecting the default radio does not yet update the buttons.
		enableButton();
		
		JPanel panelRadio = new JPanel();
		panelRadio.add(defaultRadio);
		panelRadio.add(offRadio);
		panelRadio.add(folderRadio);
		panelRadio.add(typeCombo);
		typeCombo.setSelectedItem("wav");

		JPanel panelBtn = new JPanel();
		panelBtn.add(buttonFolder);
		panelBtn.add(buttonOk);
		panelBtn.add(buttonCancel);

		setLayout(new BorderLayout());
		add(panelRadio,BorderLayout.CENTER);
		add(panelBtn,BorderLayout.SOUTH);
		
		defaultRadio.addChangeListener(this);
		offRadio.addChangeListener(this);
		folderRadio.addChangeListener(this);
		buttonFolder.addActionListener(this);
		buttonOk.addActionListener(this);
		buttonCancel.addActionListener(this);

		pack();
		setLocationRelativeTo(null);
	}
	
	/**
	 * Maps a stored setting code back onto the controls; any code outside 0 to 3 falls back to
	 * built-in, and enableButton then brings the buttons in line with the restored choice.
	 */
	public void setLatestData(int snd){
		switch(snd){
			case 0:
				defaultRadio.setSelected(true);
				break;
			case 1:
				offRadio.setSelected(true);
				break;
			case 2:
				folderRadio.setSelected(true);
				typeCombo.setSelectedItem("au");
				break;
			case 3:
				folderRadio.setSelected(true);
				typeCombo.setSelectedItem("wav");
				break;
			default:
				defaultRadio.setSelected(true);
		}
		enableButton();
	}
	
	public void actionPerformed(ActionEvent e){
		Object object = e.getSource();

		if(object == buttonFolder){
			// A null result means no folder was chosen, so the dialog stays open and nothing
			// changes.
			File dir = fileIO.chooseFolder("効果音が入ったフォルダを選択","選択",null);
			if(dir != null){
				String ext = (String)typeCombo.getSelectedItem();
				// The combo's extension decides both which files are copied and the code saved:
				// "au" gives 2, "wav" gives 3.
				fileIO.copySEFiles(dir,ext);
				if(ext.equals("au")){
					frame.changeBaseSetting(2);
				}
				else if(ext.equals("wav")){
					frame.changeBaseSetting(3);
				}
				fileIO.changePuzzle(false);
				frame.restartPuzzle(true);
				setVisible(false);
			}
		}
		else if(object == buttonOk){
			// The copied effects folder is removed before code 0 or 1 is saved. OK is disabled
			// while the folder radio is selected, so one of the two branches below runs.
			fileIO.deleteSEFolder();
			if(defaultRadio.isSelected()){
				frame.changeBaseSetting(0);
			}
			else if(offRadio.isSelected()){
				frame.changeBaseSetting(1);
			}
			fileIO.changePuzzle(false);
			frame.restartPuzzle(true);
			setVisible(false);
		}
		else if(object == buttonCancel){
			setVisible(false);
		}
	}
	
    public void stateChanged(ChangeEvent e) {
		enableButton();
	}
	
	private void enableButton(){
		if(folderRadio.isSelected()){
			buttonFolder.setEnabled(true);
			buttonOk.setEnabled(false);
			typeCombo.setEnabled(true);
		}
		else{
			buttonFolder.setEnabled(false);
			buttonOk.setEnabled(true);
			typeCombo.setEnabled(false);
		}
	}
}
