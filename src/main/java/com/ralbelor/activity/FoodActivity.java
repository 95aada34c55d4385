package com.ralbelor.activity;

/**
 * Opens the "Food/Activity" questionnaire (QuestionnaireHelper, request 1). It runs the same start
 * flow as any other questionnaire: the patient id and facility are taken from the user or asked
 * for, then the form opens, and its result is passed back to the caller.
 */
public class FoodActivity extends StartQuestionnaireActivity {
}
