/*
 * Builds a Swing panel where the user picks an XML file and either a .pfx key file with its
 * password or a PKCS#11 library file with a PIN, then passes them to XMLSigner and appends the
 * message it returns to a read-only log. The panel itself is the listener for every button and
 * both radio buttons, and it dispatches on the event source. The chosen files are kept in xmlFile
 * and pfxFile; pfxFile holds the library file in token mode. Switching modes clears pfxFile and
 * the password field. main builds the frame on the Swing event thread.
 */
package com.veltenia.fingate.security;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Registered as the ActionListener and ItemListener of its own controls, so all user input arrives
 * in actionPerformed or itemStateChanged, which tell controls apart by comparing e.getSource()
 * with the fields below.
 */
public class XMLSelector extends JPanel implements ActionListener, ItemListener {
	private static final String newline="\n";
	JButton xmlBrowseButton, pfxBrowseButton, signXMLButton, cancelButton;
	JRadioButton pfx,token;
	JTextArea log;
	JFileChooser fc;
	JTextField xmlInput, pfxInput;
	JPasswordField pfxPassword;
	/**
	 * Set only when the chosen file passes the extension check and reset to null when it fails, so
	 * the sign branch can test for null; pfxFile holds a .pfx in PFX mode and a .dll in token
	 * mode.
	 */
	File xmlFile, pfxFile;
	JLabel label;
	/**
	 * Makes the two radio buttons mutually exclusive.
	 */
	ButtonGroup bg = new ButtonGroup();
	/**
	 * Library path passed to XMLSigner in token mode when no DLL file has been chosen.
	 */
	String dllPath = "C:/WINNT/system32/eTPKCS11.dll";
	
	public XMLSelector() {
		super(new BorderLayout());

		//Create a Text area
		log = new JTextArea(5,20);
		log.setMargin(new Insets(5,5,5,5));
		log.setEditable(false);
		JScrollPane logScrollPane = new JScrollPane(log);
		
		
		//Create a file chooser
		fc = new JFileChooser();

		//Radio button for PFX
		pfx = new JRadioButton("Use PFX");
		// Selected before the item listener is attached, so itemStateChanged does not run during
		// construction and PFX mode starts with empty fields.
		pfx.setSelected(true);
		pfx.addItemListener(this);
		
		//Radio button for eToken
		token = new JRadioButton("Use eToken");
		token.addItemListener(this);
		
		//Create a group
		bg.add(pfx);
		bg.add(token);
		
		//Create buttons for XML File selection
		xmlBrowseButton = new JButton("Select XML File");
		xmlBrowseButton.addActionListener(this);
        
		//Text field for input XML path and name
		xmlInput = new JTextField("");
		xmlInput.setSize(200, 20);
		// Paths enter only through the file chooser, so the field always shows the file actually
		// held in xmlFile.
		xmlInput.setEditable(false);
		
		//Text field for input PFX path and name
		pfxInput = new JTextField("");
		pfxInput.setSize(200, 20);
		pfxInput.setEditable(false);
		
		//Create buttons for PFX File
		pfxBrowseButton = new JButton("Select PFX File");
        pfxBrowseButton.addActionListener(this);
        
        //Create sign XML button
        signXMLButton = new JButton("Sign XML File");
        signXMLButton.addActionListener(this);
        
        //Create cancel button
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        
        //Create Password Text Box
        pfxPassword = new JPasswordField();
        label = new JLabel("(Input Signature Password)");
        
        //For panel grid layout 
        JPanel buttonPanel = new JPanel(new GridLayout(5,2));
        buttonPanel.add(pfx);
        buttonPanel.add(token);
        buttonPanel.add(xmlInput);
        buttonPanel.add(xmlBrowseButton);
        buttonPanel.add(pfxInput);
        buttonPanel.add(pfxBrowseButton);
        buttonPanel.add(pfxPassword);
        buttonPanel.add(label);
        buttonPanel.add(signXMLButton);
        buttonPanel.add(cancelButton);
        
        
        //Add the buttons above the text area
        add(buttonPanel, BorderLayout.PAGE_START);
        add(logScrollPane, BorderLayout.CENTER);
	}
	
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == xmlBrowseButton) {
			// The same chooser serves both browse buttons.
			int returnVal = fc.showOpenDialog(XMLSelector.this);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				xmlFile = fc.getSelectedFile();
				String xmlFileName = xmlFile.getName();
				//Check if the XML File was selected
				if(!xmlFileName.toLowerCase().endsWith(".xml")) {
					log.append("Not a XML File."+newline);
					xmlFile = null;
					xmlInput.setText("");
				}
				else {
					xmlInput.setText(xmlFile.getAbsolutePath());
					log.append("XML File: " + xmlFile.getName() + "." + newline);
				}
			}
			else {
				log.append("Open command cancelled by user."+newline);
			}
			// Moves the caret to the end so the scroll pane shows the newest log line.
			log.setCaretPosition(log.getDocument().getLength());
		}
		else if(e.getSource() == pfxBrowseButton) {
			int returnVal = fc.showOpenDialog(XMLSelector.this);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				pfxFile = fc.getSelectedFile();
				String pfxFileName = pfxFile.getName();
				//Check if a PFX File (or a DLL File in token mode) was selected
				if(pfx.isSelected()) {
					if(!pfxFileName.toLowerCase().endsWith(".pfx")) {
						log.append("Not a PFX File."+newline);
						pfxFile = null;
						pfxInput.setText("");
					}
					else {
						pfxInput.setText(pfxFile.getAbsolutePath());
						log.append("PFX File: " + pfxFile.getName() + "." + newline);
					}
				}
				else {
					if(!pfxFileName.toLowerCase().endsWith(".dll")) {
						log.append("Not a DLL File."+newline);
						pfxFile = null;
						pfxInput.setText("");
					}
					else {
						pfxInput.setText(pfxFile.getAbsolutePath());
						log.append("DLL File: " + pfxFile.getName() + "." + newline);
					}
				}
			}
			else {
				log.append("Open command cancelled by user."+newline);
			}
			log.setCaretPosition(log.getDocument().getLength());
		}
		else if(e.getSource() == signXMLButton) {
			// Checks run in order: XML file first, then in PFX mode the key file and a non-empty
			// password, and only then is XMLSigner built.
			if(xmlFile == null) {
				log.append("Please Select XML File");
			}
			else {
				if(pfx.isSelected()) {
					if(pfxFile == null) {
						log.append("Please Select PFX File");
					}
					else {
						if(pfxPassword == null || pfxPassword.getPassword().length == 0) {
							log.append("Please provide password");
						}
						else {
							String password = new String(pfxPassword.getPassword());
							XMLSigner signer = new XMLSigner(xmlFile, pfxFile, password);
							log.append(signer.signXMLWithPFX());
						}
					}
				}
				else {
					// Token mode needs only the XML file; the library is the chosen .dll if there
					// is one, else dllPath, and the PIN comes from the same password field used in
					// PFX mode.
					String library = pfxFile != null ? pfxFile.getAbsolutePath() : dllPath;
					String pin = new String(pfxPassword.getPassword());
					XMLSigner signer = new XMLSigner(xmlFile, library, pin);
					log.append(signer.signXMLWithUSBToken());
				}
			}
			log.setCaretPosition(log.getDocument().getLength());
		}
		else if(e.getSource() == cancelButton) {
			// Ends the JVM with status 1.
			System.exit(1);
		}
	}
	
	/**
	 * Loads the resource relative to this class; when it is absent, it prints the path to standard
	 * error and returns null instead of throwing.
	 */
	protected static ImageIcon createImageIcon(String path) {
		URL imgURL = XMLSelector.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
	}

	private static void createAndShowGUI() {
        //Create and set up the window.
        JFrame frame = new JFrame("Report Signing Utility");
        // Closing the window terminates the application.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Add content to the window.
        frame.add(new XMLSelector());

        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }
	
	public static void main(final String[] args) {
        // Defers creation so every Swing component is built on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                //Turn off metal's use of bold fonts
                UIManager.put("swing.boldMetal", Boolean.FALSE);
                XMLSelector.createAndShowGUI();
            }
        });
    }

	/**
	 * A mode switch fires two events, a deselection of the old button and a selection of the new
	 * one; the isSelected checks make the reset run once, for the new mode, relabelling the browse
	 * button and password label and clearing the chosen file and password.
	 */
	public void itemStateChanged(ItemEvent e) {
		if(e.getSource() == pfx) {
			if(pfx.isSelected()) {
				pfxInput.setText("");
				pfxFile = null;
				pfxBrowseButton.setText("Select PFX File");
				label.setText("(Input Signature Password)");
				pfxPassword.setText("");
			}
		}
		else if(e.getSource() == token) {
			if(token.isSelected()) {
				pfxInput.setText("");
				pfxFile = null;
				pfxBrowseButton.setText("Select DLL File");
				label.setText("(Input PIN Password)");
				pfxPassword.setText("");
			}
		}
		
	}
}
