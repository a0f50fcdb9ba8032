/*
 * Drives the connection customizer page inside a plain shell. The page loads SSL settings from a
 * configuration and disables its fields when SSL is switched off. On performOk it writes the
 * settings back, sealing the passphrase under the keystore path, and performDefaults clears them.
 * Controls are found by type and creation order with Ui.find, so the test expects the page to
 * create the checkbox, both text fields and both combos in that order.
 */
package com.lanvovik.apa.cics.connection;

import static com.lanvovik.apa.cics.Ui.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

import com.ibm.cics.core.comm.ConnectionConfiguration;
import com.lanvovik.core.internal.EncryptDecrypt;

public class ApaConnectionCustomizerIT {
	/**
	 * One shell per test instance, disposed by close after each test so no widgets outlive it.
	 */
	private final Shell shell = new Shell();

	@After
	public void close() {
		shell.dispose();
	}

	@Test
	public void pageLoadsSwitchesStoresAndResetsSslSettings() throws Exception {
		shell.setLayout(new GridLayout(2, false));
		ApaConnectionCustomizer page = new ApaConnectionCustomizer();
		// Called with nulls before createControl, the same order ExampleHost uses.
		page.setInitializationData(null, null, null);
		page.createControl(shell);
		ConnectionConfiguration config = new ConnectionConfiguration("APA", "127.0.0.1", 1, "APAUSER", "secret");
		config.setExtendedAttribute("SSL_CONNECTION", "True");
		config.setExtendedAttribute("SSL_KEYSTORE", "/tmp/one.p12");
		// The passphrase is encrypted with the keystore path as its second argument, so the page
		// has to decrypt it with that same path before it can show "phrase one".
		config.setExtendedAttribute("SSL_KEYSTORE_PASSWORD", EncryptDecrypt.textEncrypt("phrase one", "/tmp/one.p12"));
		config.setExtendedAttribute("SSL_PROTOCOL", "TLSv1.2");
		page.setConfiguration(config);

		Button ssl = find(shell, Button.class).get(0);
		Text keystore = find(shell, Text.class).get(0), passphrase = find(shell, Text.class).get(1);
		Combo protocol = find(shell, Combo.class).get(0), cipher = find(shell, Combo.class).get(1);
		assertTrue(ssl.getSelection());
		assertEquals("/tmp/one.p12", keystore.getText());
		assertEquals("phrase one", passphrase.getText());
		assertTrue(keystore.getEditable() && passphrase.getEditable() && protocol.getEnabled());
		assertEquals("TLSv1.2", protocol.getText());
		// The configuration sets no SSL_CIPHER, so the page should show the combo's first item.
		assertEquals("a cipher the JVM has", cipher.getItem(0), cipher.getText());

		ssl.setSelection(false);
		// In SWT, setSelection fires no event, so the listener is run by hand to make the page
		// update the field states.
		ssl.notifyListeners(SWT.Selection, new Event());
		assertFalse(keystore.getEditable() || passphrase.getEditable() || protocol.getEnabled() || cipher.getEnabled());

		// The trailing blank checks that performOk trims the path: "/tmp/two.p12 " is stored as
		// "/tmp/two.p12".
		keystore.setText("/tmp/two.p12 ");
		passphrase.setText("phrase two");
		assertTrue(page.performOk());
		// The attribute is read as "True" and written back in lowercase, as "false".
		assertEquals("false", config.getExtendedAttribute("SSL_CONNECTION"));
		assertEquals("/tmp/two.p12", config.getExtendedAttribute("SSL_KEYSTORE"));
		String sealed = config.getExtendedAttribute("SSL_KEYSTORE_PASSWORD");
		assertFalse(sealed.contains("phrase"));
		assertEquals("phrase two", EncryptDecrypt.textDecrypt(sealed, "/tmp/two.p12"));
		try {
			// Decrypting under the old path must throw GeneralSecurityException, which shows the
			// sealed text is bound to its path.
			EncryptDecrypt.textDecrypt(sealed, "/tmp/one.p12");
			fail("the passphrase opens only under its keystore path");
		} catch (GeneralSecurityException expected) {
		}
		assertEquals("TLSv1.2", config.getExtendedAttribute("SSL_PROTOCOL"));
		assertEquals("phrase two", passphrase.getText());

		// a passphrase sealed under another path is not shown
		passphrase.setText("typed");
		// The passphrase was just sealed under /tmp/two.p12, so with the path set back to
		// /tmp/one.p12 the page cannot decrypt it and keeps the typed text.
		config.setExtendedAttribute("SSL_KEYSTORE", "/tmp/one.p12");
		page.setConfiguration(config);
		assertEquals("typed", passphrase.getText());

		// The concatenation is empty only if performDefaults emptied both text fields.
		page.performDefaults();
		assertFalse(ssl.getSelection());
		assertEquals("", keystore.getText() + passphrase.getText());
	}
}
