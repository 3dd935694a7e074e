package com.galreza.stumblr.prime;

/**
 * Base of the Search tabs. A tab runs its search for the term the first time it resumes, then
 * clears load.
 */
public abstract class SearchFragment extends BasicFragment {
    protected boolean load = true;

    public abstract SearchFragment setTerm(String term);
}
