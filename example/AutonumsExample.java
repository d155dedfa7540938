import com.dalbetix.logic.Autonums;
import java.util.ResourceBundle;

// Usage: AutonumsExample NAME [VALUE]; sets the counter to VALUE when given, then prints its next value.
public class AutonumsExample {

   public static void main(String[] args) {

      try {

         ResourceBundle bundle = ResourceBundle.getBundle("config");

         if (args.length > 1) {
            Autonums.setAutoNum(args[0], bundle, Integer.parseInt(args[1]));
         }

         System.out.println(Autonums.getAutoNum(args[0], bundle));

      } catch (Exception ex) {

         System.err.println(ex.getMessage());

         System.exit(1);

      }

   }

}
