/*
 * Shows the activity_pay_umoney layout and nothing else; the activity has no logic of its own.
 */
package rentavel.mcqcheck;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PayUMoneyActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_umoney);
    }
}
