/*
 * Checks how TaskExecutor reports a task's states to its optional listener and drops finished or
 * cancelled tasks from its tasks map, using tasks that block on a latch to fix the order of
 * events.
 */
package com.mbridge.msdk.foundation.same.task;

import static com.mbridge.msdk.foundation.same.task.Task2.TaskState.*;
import static org.junit.Assert.*;

import com.zenletia.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class TaskExecutorTest extends AppTest {
    /**
     * The task blocks until gate opens, then records one run; a latch of count 0 lets it run
     * straight through.
     */
    private static Task2 task(CountDownLatch gate, List<String> ran) {
        return new Task2() {
            @Override
            public void runTask() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                ran.add("ran");
            }
        };
    }

    @Test
    public void listenerSeesRunningThenFinishAndTheMapForgetsEachTask() throws Exception {
        TaskExecutor executor = new TaskExecutor(RuntimeEnvironment.getApplication(), 2);
        CountDownLatch gate = new CountDownLatch(1);
        List<String> ran = new CopyOnWriteArrayList<>();
        List<Task2.TaskState> states = new CopyOnWriteArrayList<>();
        Task2 slow = task(gate, ran);
        executor.execute(slow, states::add);
        Task2 quick = task(new CountDownLatch(0), ran);
        executor.execute(quick);
        // Only slow has a listener, so states holds just its RUNNING while quick has already
        // finished and left the map.
        waitFor(() -> states.size() == 1 && ran.size() == 1 && !executor.tasks.containsKey(quick.taskId));
        assertTrue(executor.tasks.containsKey(slow.taskId));
        // Opening the gate lets slow finish, which adds FINISH.
        gate.countDown();
        waitFor(() -> states.size() == 2);
        assertEquals(Arrays.asList(RUNNING, FINISH), states);
        assertTrue(executor.tasks.isEmpty());
    }

    @Test
    public void cancelledTasksReportCancelAndAreForgotten() throws Exception {
        TaskExecutor executor = new TaskExecutor(RuntimeEnvironment.getApplication(), 0);
        CountDownLatch gate = new CountDownLatch(1);
        List<String> ran = new CopyOnWriteArrayList<>();
        List<Task2.TaskState> running = new CopyOnWriteArrayList<>(), queued = new CopyOnWriteArrayList<>();
        Task2 first = task(gate, ran), second = task(gate, ran);
        executor.execute(first, running::add);
        executor.execute(second, queued::add);
        waitFor(() -> running.size() == 1);
        // first is already inside its body, so it still completes its run but reports CANCEL
        // instead of FINISH; second, cancelled before starting, reports only CANCEL and never
        // runs, which leaves ran at 1.
        first.cancel();
        second.cancel();
        gate.countDown();
        waitFor(() -> queued.size() == 1);
        assertEquals(Arrays.asList(RUNNING, CANCEL), running);
        assertEquals(Arrays.asList(CANCEL), queued);
        assertEquals(1, ran.size());
        assertTrue(executor.tasks.isEmpty());

        List<Task2.TaskState> orphaned = new CopyOnWriteArrayList<>();
        // With a null Context the task reports RUNNING then CANCEL, yet ran stays 1 although the
        // gate is open, so its body never runs.
        new TaskExecutor(null, 1).execute(task(gate, ran), orphaned::add);
        waitFor(() -> orphaned.size() == 2);
        assertEquals(Arrays.asList(RUNNING, CANCEL), orphaned);
        assertEquals(1, ran.size());
    }
}
