/*
 * Orders users by compareTo on getName, with no secondary key for equal names.
 */
package com.ralrivio.food.model.comparator;

import com.ralrivio.food.model.User;

import java.util.Comparator;

public class UserAlphabetComparator implements Comparator<User>
{
    @Override
    public int compare(User o1, User o2)
    {
        int value1 = o1.getName().compareTo(o2.getName());
        return value1;
    }
}
