/*
 * Supplies a fixed annotation table for Guice in place of scanning classes: it records one
 * activity class as having Inject fields, lists that class as holding injection points, and names
 * the classes that may be bound. Each fill method only adds to the collection it is given, so the
 * caller owns and merges these collections.
 */
package com.valvifen.alberio.roboguicehelper;

import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {
    @Override
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> annotationClassesAndMethodNames) {
    }

    @Override
    public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> annotationClassesAndFieldNames) {

        // Any map already filed under the Inject annotation is reused, so earlier entries survive;
        // a new map is created and stored only when none exists.
        Map<String, Set<String>> memberFields = annotationClassesAndFieldNames.get("com.google.inject.Inject");
        if (memberFields == null) {
            memberFields = new HashMap<String, Set<String>>();
            annotationClassesAndFieldNames.put("com.google.inject.Inject", memberFields);
        }

        Set<String> ignoredFields = new HashSet<>();
        ignoredFields.add("ignored");
        memberFields.put("com.valvifen.alberio.roboguicehelper.RoboAppCompatActivity", ignoredFields);
    }

    @Override
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> annotationClassesAndConstructorNames) {
    }

    @Override
    public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPoints) {
        classesContainingInjectionPoints.add("com.valvifen.alberio.roboguicehelper.RoboAppCompatActivity");
    }

    @Override
    public void fillBindableClasses(HashSet<String> bindableClasses) {
        bindableClasses.add("roboguice.inject.ContentViewListener");

        // FragmentUtil flags gate each FragmentManager type, so a type is offered for binding only
        // when that fragment flavour is reported present.
        if (FragmentUtil.hasNative) {
            bindableClasses.add("android.app.FragmentManager");
        }

        if (FragmentUtil.hasSupport) {
            bindableClasses.add("android.support.v4.app.FragmentManager");
        }
    }
}
