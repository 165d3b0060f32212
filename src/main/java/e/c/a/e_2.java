package e.c.a;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the call screen.
 */
public class e_2 extends AppCompatActivity {
}
