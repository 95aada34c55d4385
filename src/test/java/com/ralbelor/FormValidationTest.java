package com.ralbelor;

import static com.ralbelor.AppTestSupport.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.RadioButton;
import com.ralbelor.activity.HomeActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What keeps a questionnaire from moving on: required questions, number ranges, custom validators. */
@RunWith(RobolectricTestRunner.class)
public class FormValidationTest {

    @Test
    public void anEmptyRequiredQuestionBlocksNextWithItsMessage() {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        f.type(2, "Ann").press(0, R.id.procedure_runner_next);
        assertEquals(0, f.currentTab());
        assertEquals(f.activity.getString(R.string.require_answer), FormDriver.alert());
        f.type(3, "Lee").press(0, R.id.procedure_runner_next);
        assertEquals(1, f.currentTab());
    }

    @Test
    public void aNumberOutOfRangeIsShownOnItsField() {
        FormDriver f = FormDriver.open(signIn("alice", "alice-pass-1"), 101, FormDriver.patient());
        f.type(2, "Ann").type(3, "Lee").press(0, R.id.procedure_runner_next).pick(9, 2026, 5, 4);
        EditText weight = FormDriver.find(f.element(13).getView(), EditText.class, v -> true);
        f.type(13, "500").press(1, R.id.procedure_runner_next);
        assertEquals(1, f.currentTab());
        assertEquals(f.activity.getString(R.string.element_number_range, "1", "300"), String.valueOf(weight.getError()));
        f.type(13, "70.25").press(1, R.id.procedure_runner_next);
        assertEquals(1, f.currentTab());
        assertEquals(f.activity.getString(R.string.element_number_decimals, 1), String.valueOf(weight.getError()));
        f.type(13, "70.5").press(1, R.id.procedure_runner_next);
        assertEquals(2, f.currentTab());
    }

    @Test
    public void aCustomChoiceValidatorRefusesTheChoiceWithItsMessage() throws Exception {
        HomeActivity home = signIn("alice", "alice-pass-1");
        Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        defaults.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> config = (Map<String, String>) defaults.get(FirebaseRemoteConfig.getInstance());
        config.put("single_choice_validator_101_21", "{\"enable\":true,\"questions\":[{\"id\":211,\"is_required\":false,"
                + "\"validator_formula\":\"q13 > 0 && q13 < 40 ? 'Check the weight first' : ''\"}]}");
        FormDriver f = FormDriver.open(home, 101, FormDriver.patient());

        f.type(13, "30").tap(21, "Yes");
        assertEquals("Check the weight first", FormDriver.alert());
        assertEquals("", f.answer(21));
        assertFalse(FormDriver.find(f.element(21).getView(), RadioButton.class, v -> true).isChecked());
        f.type(13, "70").tap(21, "Yes").dialog("5", "Done");
        assertEquals("211:Yes", f.answer(21));
    }
}
