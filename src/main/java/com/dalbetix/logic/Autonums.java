/*
 * Keeps named integer counters that hand out consecutive numbers, stored either as one-line text
 * files or as a column of a database table, depending on the AUTONUM_DATABASE_ENABLED bundle key.
 * getAutoNum reads the stored value, adds one, writes the result back and returns it. setAutoNum
 * overwrites the stored value, so the next getAutoNum call returns that value plus one. Both
 * static methods are synchronized on the class, so calls within one JVM run one at a time.
 */
package com.dalbetix.logic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ResourceBundle;

public class Autonums {

   private boolean isDataBaseEnabled = false;

   public Autonums(boolean isDataBaseEnabled) {
      this.isDataBaseEnabled = isDataBaseEnabled;
   }

   public boolean isDataBaseEnabled() {
      return isDataBaseEnabled;
   }

   // Returns the next value of the named counter, kept either in a file under AUTONUM_PATH or in a database table.
   public static synchronized int getAutoNum(String autoNumName, ResourceBundle bundle) throws Exception {

      int autonum = 0;

      String validNums = bundle.getString("VALID_AUTONUMS");

      // The name passes if it occurs anywhere in the VALID_AUTONUMS text. This check runs before
      // any file or table is touched.
      if (validNums.indexOf(autoNumName) == -1) {
         throw new Exception(autoNumName + ", is not a valid autonumeric value. Please verified configuration file, param: VALID_AUTONUMS");
      }

      if (!Boolean.parseBoolean(bundle.getString("AUTONUM_DATABASE_ENABLED"))) {

         // The name is appended directly to AUTONUM_PATH with no separator added, so "/data/" plus
         // "ORDER" gives /data/ORDER.
         File file = new File(bundle.getString("AUTONUM_PATH") + autoNumName);

         if (!file.exists()) {

            file.createNewFile();

            // A counter with no file yet starts at 1, not 0.
            autonum = 1;

         } else {

            try (BufferedReader br = new BufferedReader(new FileReader(file))) {

               String line = null;

               if ((line = br.readLine()) != null) {

                  // For example, a file holding "41" yields 42, which is then written back. A
                  // non-numeric line ends in the catch below and is reported as a read error.
                  autonum = Integer.parseInt(line) + 1;

               } else {

                  // An empty file is treated like a missing one.
                  autonum = 1;

               }

            } catch (Exception ex) {
               throw new Exception("There was an error trying to read " + autoNumName + " data file.");
            }

         }

         try {

            // FileWriter is opened without append, so the file is truncated and keeps only the
            // latest value and a newline.
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));

            bw.write(autonum + "\n");

            bw.flush();

            bw.close();

         } catch (Exception ex) {

            throw new Exception("There was an error trying to save " + autoNumName + " data file.");

         }

      } else {

         Class.forName(bundle.getString("DATABASE_CLASS"));

         try (Connection conn = DriverManager.getConnection(bundle.getString("DATABASE_CONNECTION_STRING"))) {

            Statement stmt = conn.createStatement();

            // The counter name is used as the column name. MAX gives SQL NULL when the table holds
            // no value for it, and getString then returns null.
            ResultSet rs = stmt.executeQuery("SELECT MAX(" + autoNumName + ") as " + autoNumName + "  FROM " + bundle.getString("DATABASE_AUTONUM_TABLE_NAME"));

            if (rs.next()) {

               autonum = (rs.getString(autoNumName) != null) ? rs.getInt(autoNumName) + 1 : 1;

               if (rs.getString(autoNumName) != null) {

                  // For example, a maximum of 41 gives 42, and the row holding 41 is changed to
                  // 42.
                  stmt.execute("UPDATE " + bundle.getString("DATABASE_AUTONUM_TABLE_NAME") + " SET " + autoNumName + "=" + autonum + " WHERE " + autoNumName + "=" + (autonum - 1));

               } else {

                  autonum = 1;

                  // With no stored value, the first row is inserted holding 1.
                  stmt.execute("INSERT INTO " + bundle.getString("DATABASE_AUTONUM_TABLE_NAME") + " (" + autoNumName + ") values (" + autonum + ")");

               }

               rs.close();

               stmt.close();

            }

         }
      }
      return autonum;
   }

   public static synchronized void setAutoNum(String autoNumName, ResourceBundle bundle, int value) throws Exception {

      if (!Boolean.parseBoolean(bundle.getString("AUTONUM_DATABASE_ENABLED"))) {

         File file = new File(bundle.getString("AUTONUM_PATH") + autoNumName);

         // When the file does not exist, nothing is written and the call returns normally, unlike
         // getAutoNum, which creates the file.
         if (file.exists()) {
            try {

               BufferedWriter bw = new BufferedWriter(new FileWriter(file));

               bw.write(value + "\n");

               bw.flush();

               bw.close();

            } catch (Exception ex) {

               throw new Exception("There was an error trying to save " + autoNumName + " data file.");

            }

         }

      } else {

         Class.forName(bundle.getString("DATABASE_CLASS"));

         try (Connection conn = DriverManager.getConnection(bundle.getString("DATABASE_CONNECTION_STRING"))) {

            // Sets the row holding the maximum, as getAutoNum advances it; with no row, nothing is updated.
            PreparedStatement stmt = conn.prepareStatement("UPDATE " + bundle.getString("DATABASE_AUTONUM_TABLE_NAME") + " SET " + autoNumName + "=? WHERE " + autoNumName + "=(SELECT MAX(" + autoNumName + ") FROM " + bundle.getString("DATABASE_AUTONUM_TABLE_NAME") + ")");

            stmt.setInt(1, value);

            stmt.executeUpdate();

            stmt.close();

         }

      }

   }

}
