package com.lanvovik.apa.cics.connection;

import com.lanvovik.core.connection.ConnectionUtilities;
import com.lanvovik.core.internal.EncryptDecrypt;
import com.lanvovik.core.preferences.PreferencesUtilities;
import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.ibm.cics.core.connections.AbstractConnectionCustomizer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Contains SSL connection parameters.  The SSL parameters are saved as extended attributes for the connection. <br>
 * The SSL keystore passphrase is encrypted before being saved as an extended attribute for the connection.<br>
 */
public class ApaConnectionCustomizer extends AbstractConnectionCustomizer {
	private Logger log = Logger.getLogger(this.getClass());
	EncryptDecrypt encryptdecrypt = new EncryptDecrypt();
	PreferencesUtilities prefutils;
	ConnectionConfiguration config;
	ConnectionUtilities connutils = new ConnectionUtilities();
	Shell shell;
	
	// required Widgets
	private Button sslConnection;
	private Button getKeystoreButton;
	private Text sslKeystore;
	private Text sslKeystorePass;
	private Combo sslProtocol;
	private Combo sslCipher;

	private static String SSL_KEYSTORE_PASS_LABEL = Messages.getString("ApaConnectionCustomizer.Label.SslKeystorePass"); //$NON-NLS-1$
	private static String SSL_KEYSTORE_LABEL = Messages.getString("ApaConnectionCustomizer.Label.SslKeystore"); //$NON-NLS-1$
	private static String SSL_PROTOCOL_LABEL = Messages.getString("ApaConnectionCustomizer.Label.SslProtocol"); //$NON-NLS-1$
	private static String SSL_CIPHER_LABEL = Messages.getString("ApaConnectionCustomizer.Label.SslCipher"); //$NON-NLS-1$
	
	/**
	 * Loads the cipher list that createControl later copies into the cipher combo.
	 */
	public ApaConnectionCustomizer() {
		connutils.loadSslCiphers();
	}

    @Override
	public void createControl(Composite parent) {
		shell = parent.getShell();
		// Built here because it needs the shell, which exists only once the parent is given.
		prefutils = new PreferencesUtilities(shell);

		// the top-level section
		Composite outerGroup = new Composite(parent, SWT.NONE);
		outerGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		outerGroup.setLayout(new GridLayout(4, false));
		
		sslConnection = new Button(outerGroup, SWT.CHECK);
		sslConnection.setText(Messages.getString("ApaConnectionCustomizer.Checkbox.SslConnection")); //$NON-NLS-1$
        GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 4, 1);
		sslConnection.setLayoutData(gridData);
		sslConnection.addSelectionListener(new SelectionAdapter() {
			// The same enable rules are repeated in setCustomizerVars; keep both in step.
			public void widgetSelected(SelectionEvent e) {
			// change the state of the sslKeystore and sslKeystorePass fields depending on whether SSL connections are used
				if (sslConnection.getSelection()) {
					// SSL connections are used
					if (System.getProperty("javax.net.ssl.trustStore") == null) { //$NON-NLS-1$
						// The keystore fields accept input only when the JVM has no
						// javax.net.ssl.trustStore set.
						sslKeystore.setEditable(true);
						sslKeystorePass.setEditable(true);
					} else {
						// keystore specified, system properties take precedence
						sslKeystore.setEditable(false);
						sslKeystorePass.setEditable(false);
					}
					sslProtocol.setEnabled(true);
					sslCipher.setEnabled(true);
				} else {
					// SSL connections are not used
					sslKeystore.setEditable(false);
					sslKeystorePass.setEditable(false);
					sslProtocol.setEnabled(false);
					sslCipher.setEnabled(false);
				}
			}
		});

		// The "advanced" section
		Group advancedgroup = new Group(outerGroup, SWT.NONE);
		advancedgroup.setText(Messages.getString("ApaConnectionCustomizer.GroupLabel.AdvancedSettings")); //$NON-NLS-1$
		advancedgroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1));
		// Four columns per row: each label takes one and its controls the other three, e.g.
		// keystore text (1) plus button (2).
		advancedgroup.setLayout(new GridLayout(4, false));

		Label keystoreFileLabel = new Label(advancedgroup, SWT.NONE);
		keystoreFileLabel.setText(SSL_KEYSTORE_LABEL + ": "); //$NON-NLS-1$
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		keystoreFileLabel.setLayoutData(gridData);

		sslKeystore = new Text(advancedgroup, SWT.BORDER);
		sslKeystore.setEditable(false);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		sslKeystore.setLayoutData(gridData);

		// Button to fill in the keystore file name
		getKeystoreButton = new Button(advancedgroup, SWT.PUSH);
		getKeystoreButton.setText(Messages.getString("ApaConnectionCustomizer.Button.GetKeystore")); //$NON-NLS-1$
		GridData buttonGridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1);
		getKeystoreButton.setLayoutData(buttonGridData);
		// The property is read once, when the page is built; if it is set then, the button never
		// gets a listener.
		if (System.getProperty("javax.net.ssl.trustStore") == null) { //$NON-NLS-1$
			getKeystoreButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (sslConnection.getSelection()) {
						// Acts only while SSL is checked; the current trimmed path is passed in
						// and the result replaces the field.
						sslKeystore.setText(prefutils.getKeystoreFile(sslKeystore.getText().trim()));
					}
				}			
			});
		} // else the button has no action
		
		Label keystorePassLabel = new Label(advancedgroup, SWT.NONE);
		keystorePassLabel.setText(SSL_KEYSTORE_PASS_LABEL + ": "); //$NON-NLS-1$
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		keystorePassLabel.setLayoutData(gridData);

		sslKeystorePass = new Text(advancedgroup, SWT.BORDER);
		sslKeystorePass.setEchoChar('*');		
		sslKeystorePass.setEditable(false);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		sslKeystorePass.setLayoutData(gridData);
		
		Label protocolLabel = new Label(advancedgroup, SWT.NONE);
		protocolLabel.setText(SSL_PROTOCOL_LABEL + ": "); //$NON-NLS-1$
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		protocolLabel.setLayoutData(gridData);

		sslProtocol = new Combo(advancedgroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Read-only, so the choice is limited to the supportedProtocols list.
		sslProtocol.setItems(connutils.supportedProtocols);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		sslProtocol.setLayoutData(gridData);
		
		Label cipherLabel = new Label(advancedgroup, SWT.NONE);
		cipherLabel.setText(SSL_CIPHER_LABEL + ": "); //$NON-NLS-1$
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		cipherLabel.setLayoutData(gridData);

		sslCipher = new Combo(advancedgroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		sslCipher.setItems(connutils.supportedCiphers);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		sslCipher.setLayoutData(gridData);

	}
	
	/**
     * Called by Eclipse when the user hits the OK button. 
     * This method takes all the data from the widgets and stores it in the ConnectionConfiguration bean.
     * 
     * @return boolean indicating whether processing was successful
     */
    @Override
    public boolean performOk()
    {
    	// Always true, so the dialog closes even when the passphrase could not be encrypted.
    	updatePrefs();
    	return true; // let Eclipse close the dialog
    }

    /**
     * Called by Eclipse when the user hits the Apply button.
     * This method takes all the data from the widgets and stores it in the ConnectionConfiguration bean.
     */
    @Override
    public void performApply()
    {
    	updatePrefs();
    }

    /** Retrieve the preferences, encrypt the passphrase and place them in the namevalue pairs */
    private void updatePrefs() {

		// these values are entered into extended attributes on the connection
    	String isSsl = "false";  //$NON-NLS-1$
    	
		// Stored as the string "true" or "false"; setCustomizerVars compares it ignoring case.
		if (sslConnection.getSelection()) {
			isSsl = "true"; //$NON-NLS-1$
		} 
		// config must already have been set through setConfiguration; there is no null check here.
		config.setExtendedAttribute("SSL_CONNECTION", isSsl); //$NON-NLS-1$
		
    	config.setExtendedAttribute("SSL_KEYSTORE", sslKeystore.getText().trim()); //$NON-NLS-1$
    	
		try {
			// The trimmed keystore path is the encryption key for the passphrase, so decryption on
			// load works only with that same path; saving after a path change re-encrypts under
			// the new path.
			config.setExtendedAttribute("SSL_KEYSTORE_PASSWORD", //$NON-NLS-1$
					new String(EncryptDecrypt.textEncrypt(sslKeystorePass.getText(),sslKeystore.getText().trim())));
		} catch (Exception ex) {
			// On failure SSL_KEYSTORE_PASSWORD keeps its earlier value, and the protocol and
			// cipher are still written.
			String logstr = "performOk: Error encoding keystore passphrase: " + ex; //$NON-NLS-1$
			System.out.println("ApaConnectionCustomizer: " + logstr); //$NON-NLS-1$
			log.error(logstr);
			ex.printStackTrace();
		}

		config.setExtendedAttribute("SSL_PROTOCOL", //$NON-NLS-1$
				sslProtocol.getText().trim());
		
		config.setExtendedAttribute("SSL_CIPHER", //$NON-NLS-1$
				sslCipher.getText().trim());

		// Reloads the widgets from config, so the page shows what was stored, with the passphrase
		// decrypted again.
		setConfiguration(config);

    }
    
    /** CICS Explorer calls the setConfiguration method every time they need to show
	 * information in the Preferences Page being customized. <br>
	 * @param configuration Bean being passed in from CICS Explorer.
	 */
	@Override
	public void setConfiguration(ConnectionConfiguration configuration) {
		// A null configuration leaves the current config and widgets unchanged.
		if (configuration == null) return;
		config = configuration;
		setCustomizerVars();
	}

	/** Initialize the Customizer control variables based on the current config */
	private void setCustomizerVars() {
		
		boolean isSSL = false;
		// A missing value, or anything other than "true" in any case, means SSL is off.
		if (config.getExtendedAttribute("SSL_CONNECTION") != null && //$NON-NLS-1$
				config.getExtendedAttribute("SSL_CONNECTION").equalsIgnoreCase("true")) { //$NON-NLS-1$ //$NON-NLS-2$
			isSSL = true;
		}
		sslConnection.setSelection(isSSL);
		
		if (config.getExtendedAttribute("SSL_KEYSTORE") != null) { //$NON-NLS-1$
			// The keystore field is filled before the passphrase is decrypted because its trimmed
			// text is the decryption key; if the attribute is absent the field keeps whatever it
			// already held.
			sslKeystore.setText(config.getExtendedAttribute("SSL_KEYSTORE")); //$NON-NLS-1$
		}
		if (config.getExtendedAttribute("SSL_KEYSTORE_PASSWORD") != null) { //$NON-NLS-1$
			try {
				sslKeystorePass.setText(EncryptDecrypt.textDecrypt(config.getExtendedAttribute("SSL_KEYSTORE_PASSWORD"), sslKeystore.getText().trim()));		 //$NON-NLS-1$
			} catch (Exception ex) { 
				// On failure the passphrase field keeps its previous text.
				String logstr = "setConfiguration: Error decoding keystore passphrase: " + ex; //$NON-NLS-1$
				System.out.println("ApaConnectionCustomizer: " + logstr); //$NON-NLS-1$
				log.error(logstr);
				ex.printStackTrace();
			}
		}
			
		if (sslConnection.getSelection()) {
			if (System.getProperty("javax.net.ssl.trustStore") == null) { //$NON-NLS-1$
				// no system keystore, so the keystore is taken from this connection
				sslKeystore.setEditable(true);
				sslKeystorePass.setEditable(true);
			} else {
				// system properties have precedence
				sslKeystore.setEditable(false);
				sslKeystorePass.setEditable(false);
				// With a system truststore the stored keystore and passphrase are blanked on
				// screen, so the next save writes an empty keystore path and passphrase.
				sslKeystore.setText(""); //$NON-NLS-1$
				sslKeystorePass.setText(""); //$NON-NLS-1$								
			}
			sslProtocol.setEnabled(true);
			sslCipher.setEnabled(true);
		} else {
			// SSL connections are not used
			sslKeystore.setEditable(false);
			sslKeystorePass.setEditable(false);
			sslProtocol.setEnabled(false);
			sslCipher.setEnabled(false);
		}

		sslProtocol.setText(connutils.getProtocol(config.getExtendedAttribute("SSL_PROTOCOL"))); //$NON-NLS-1$
		sslCipher.setText(connutils.getCipher(config.getExtendedAttribute("SSL_CIPHER"))); //$NON-NLS-1$
	}
    
	/**
	 * Dirty state is ignored.
	 */
	@Override
	public void setDirty(boolean dirty) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
	 */
	@Override
	public void setInitializationData(IConfigurationElement element,
			String propertyName, Object data) throws CoreException {

		// initialize the controls
		if (sslConnection != null) {
			// Null checks are needed because Eclipse calls this right after construction, before
			// createControl builds the widgets.
			sslConnection.setSelection(false);	
		}	
		if (sslKeystore != null) {
			sslKeystore.setText(""); //$NON-NLS-1$
		}
		if (sslKeystorePass != null) {
			sslKeystorePass.setText(""); //$NON-NLS-1$
		}
		if (sslProtocol != null) {
			sslProtocol.setText(""); //$NON-NLS-1$
		}
		if (sslCipher != null) {
			sslCipher.setText(""); //$NON-NLS-1$
		}
	}
	
	/** CICS Explorer uses this method to "clear" the Preferences Page, so we clear out
	 * the values displayed on the Preferences Page.
	 */
	@Override
	public void clear() {
		// Unlike setInitializationData, there are no null checks, so the widgets must already
		// exist.
		sslConnection.setSelection(false);
		sslKeystore.setText(""); //$NON-NLS-1$
		sslKeystorePass.setText(""); //$NON-NLS-1$
		// setText("") does nothing on a read-only combo, so the selection is cleared instead.
		sslProtocol.deselectAll();
		sslCipher.deselectAll();
	}

    /**
     * CICS Explorer calls this method when the user clicks the Restore Defaults button.
     * The values put in should be the same as the default values set in the panel.
     */
	@Override
	public void performDefaults() {
		// Only the widgets are reset; the configuration changes on the next save.
		sslConnection.setSelection(false);
		sslKeystore.setText(""); //$NON-NLS-1$
		sslKeystorePass.setText(""); //$NON-NLS-1$
		// setText("") does nothing on a read-only combo, so the selection is cleared instead.
		sslProtocol.deselectAll();
		sslCipher.deselectAll();
	}
	
	@Override
	public void updateCurrentConfiguration()
	{
		// Writes the widgets into config just as OK and Apply do.
		updatePrefs();
	}

}
