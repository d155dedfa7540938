/*
 * Tests Autonums counters against both a file store and an in-memory H2 database, choosing between
 * them through a properties bundle built for each test. The TemporaryFolder rule gives every test
 * an empty folder, and the database tests use different database names, so every counter starts at
 * 1. The tests check increments, setting a value, and the messages for bad input.
 */
package com.dalbetix.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutonumsTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   // File store in a temporary folder; database store in an in-memory H2 database made from autonums.sql.
   private ResourceBundle bundle(boolean database, String name) throws Exception {
      // DB_CLOSE_DELAY=-1 keeps each named in-memory database alive between connections, so a
      // counter persists from one call to the next.
      return new PropertyResourceBundle(new StringReader("VALID_AUTONUMS=INVOICE,RECEIPT\nAUTONUM_DATABASE_ENABLED=" + database
            + "\nAUTONUM_PATH=" + folder.getRoot() + "/\nDATABASE_CLASS=org.h2.Driver\nDATABASE_CONNECTION_STRING=jdbc:h2:mem:" + name
            + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:autonums.sql'\nDATABASE_AUTONUM_TABLE_NAME=AUTONUMS"));
   }

   @Test
   public void fileStoreGivesNextValue() throws Exception {
      ResourceBundle bundle = bundle(false, "");
      assertEquals(1, Autonums.getAutoNum("INVOICE", bundle));
      // Counts this process's open descriptors under Linux's /proc. It is taken after the first
      // call, so creating the file is not counted.
      int open = new File("/proc/self/fd").list().length;
      assertEquals(2, Autonums.getAutoNum("INVOICE", bundle));
      // Reading the existing file leaves no file handle open.
      assertEquals(open, new File("/proc/self/fd").list().length);
   }

   @Test
   public void fileStoreSetsValue() throws Exception {
      ResourceBundle bundle = bundle(false, "");
      Autonums.getAutoNum("INVOICE", bundle);
      Autonums.setAutoNum("INVOICE", bundle, 41);
      // Setting 41 and then reading 42 shows that the stored value is the last one issued, and
      // that get returns it plus one.
      assertEquals(42, Autonums.getAutoNum("INVOICE", bundle));
   }

   @Test
   public void databaseStoreGivesNextValue() throws Exception {
      ResourceBundle bundle = bundle(true, "get");
      assertEquals(1, Autonums.getAutoNum("INVOICE", bundle));
      assertEquals(2, Autonums.getAutoNum("INVOICE", bundle));
      assertEquals(1, Autonums.getAutoNum("RECEIPT", bundle));
   }

   @Test
   public void databaseStoreSetsValue() throws Exception {
      ResourceBundle bundle = bundle(true, "set");
      Autonums.getAutoNum("INVOICE", bundle);
      Autonums.getAutoNum("INVOICE", bundle);
      Autonums.setAutoNum("INVOICE", bundle, 41);
      assertEquals(42, Autonums.getAutoNum("INVOICE", bundle));
      // A counter with no row yet is not created.
      Autonums.setAutoNum("RECEIPT", bundle, 41);
      assertEquals(1, Autonums.getAutoNum("RECEIPT", bundle));
   }

   @Test
   public void refusesUnknownNamesBadFilesAndMissingFiles() throws Exception {
      ResourceBundle bundle = bundle(false, "");
      // The expected message puts the rejected name first, followed by a comma.
      assertMessage("ORDER, is not a valid autonumeric value. Please verified configuration file, param: VALID_AUTONUMS", "ORDER", bundle);
      FileWriter writer = new FileWriter(new File(folder.getRoot(), "INVOICE"));
      writer.write("abc\n");
      writer.close();
      // A file holding non-numeric text is reported with this message.
      assertMessage("There was an error trying to read INVOICE data file.", "INVOICE", bundle);
      Autonums.setAutoNum("RECEIPT", bundle, 41);
      // As with the database, setting a counter that has no file does not create one.
      assertFalse(new File(folder.getRoot(), "RECEIPT").exists());
   }

   private void assertMessage(String message, String name, ResourceBundle bundle) {
      try {
         Autonums.getAutoNum(name, bundle);
         // fail() throws an AssertionError, which is not an Exception, so the catch below does not
         // swallow it.
         fail();
      } catch (Exception ex) {
         assertEquals(message, ex.getMessage());
      }
   }
}
