package app.pool;

import android.view.View;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Keeps one last-in-first-out stack of spare views for each integer view type. recycle pushes a
 * view and obtain pops the most recently recycled one of that type, or gives null.
 */
public class ViewRecycler {
   private Stack<View>[] stacks;

   public ViewRecycler(int typeCount) {
      // typeCount fixes the valid view types as 0 to typeCount-1. Any other type throws
      // ArrayIndexOutOfBoundsException in recycle and obtain.
      this.stacks = new Stack[typeCount];
      int index = 0;

      while(true) {
         Stack<View>[] array = this.stacks;
         if (index >= array.length) {
            return;
         }

         array[index] = new Stack<>();
         ++index;
      }
   }

   public void recycle(View view, int viewType) {
      this.stacks[viewType].push(view);
   }

   public View obtain(int viewType) {
      try {
         return this.stacks[viewType].pop();
      } catch (EmptyStackException e) {
         return null;
      }
   }
}
