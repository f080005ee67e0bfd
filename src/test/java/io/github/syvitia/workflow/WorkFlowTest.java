/*
 * Tests how WorkFlow runs operations joined by pipes, and what it records of each run. A run
 * builds a tree of nodes: each node holds the instances of one operation and a child node per pipe
 * leaving it. Helper tree reads that tree back as JSON, so each test checks both what apply
 * returns and what was recorded. The tests cover which output apply returns, pipe shapes, copied
 * inputs, failures, nesting one WorkFlow in another and rerun.
 */
package io.github.syvitia.workflow;

import com.fasterxml.jackson.databind.JsonNode;
import io.github.syvitia.jackson.JacksonUtil;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkFlowTest {
    /**
     * The latest run's tree, read through its JSON as a caller would inspect it.
     */
    private static JsonNode tree(WorkFlow workFlow) {
        // Serialising and parsing back yields a JsonNode, so paths such as /nextNodes/0/instances
        // can be checked with at().
        return JacksonUtil.parseBean(JacksonUtil.toJson(workFlow.getNode()), JsonNode.class);
    }

    @Test
    void applyReturnsTheDeepestOutputAndTheLaterNodeOnATie() {
        WorkFlow workFlow = new WorkFlow();
        Operation first = input -> input;
        Operation a = input -> Map.of("v", input.get("v") + "a");
        Operation b = input -> Map.of("v", "b");
        Operation c = input -> Map.of("v", input.get("v") + "c");
        workFlow.addOperation(first);
        int aIndex = workFlow.addOperation(a);
        workFlow.addOperation(b);
        workFlow.addOperation(c);
        // Pipes can name operations by index or by the Operation object; 0 and first are the same
        // operation here.
        workFlow.addPipe(0, aIndex);
        workFlow.addPipe(first, b);
        // With input x, a gives xa and b gives b, both one level below first; b was added later,
        // so its output wins the tie.
        assertEquals(Map.of("v", "b"), workFlow.apply(Map.of("v", "x")));

        // Now c runs below a, one level deeper, and turns xa into xac, which becomes the result.
        workFlow.addPipe(a, c);
        assertEquals(Map.of("v", "xac"), workFlow.apply(Map.of("v", "x")));
    }

    @Test
    void pipesShapeWhatFlowsBetweenOperations() {
        WorkFlow workFlow = new WorkFlow();
        Operation read = input -> input;
        Operation upper = input -> Map.of("word", input.get("word").toString().toUpperCase());
        Operation keep = input -> input;
        workFlow.addOperation(read);
        workFlow.addOperation(upper);
        int join = workFlow.addOperation(input -> input);
        workFlow.addOperation(keep);
        workFlow.addOneToManyPipe(read, upper, output -> Arrays.stream(output.get("text").toString().split(" "))
                .map(word -> Map.<String, Object>of("word", word)).toList());
        // Dropping B by returning null leaves this node with two instances, A and C, which is why
        // instance 1 holds C.
        workFlow.addOneToOnePipe(1, 3, output -> "B".equals(output.get("word")) ? null : output);
        // A second pipe into the same operation makes a separate child node, fed the upper-cased
        // outputs after the first: B and C.
        workFlow.addManyToManyPipe(upper, keep, outputs -> outputs.subList(1, outputs.size()));
        workFlow.addManyToOnePipe(1, join, outputs -> Map.of("text",
                outputs.stream().map(x -> x.get("word").toString()).collect(Collectors.joining(" "))));

        // The three words become three instances of upper, and the join node, last of upper's
        // children, gives the result.
        assertEquals(Map.of("text", "A B C"), workFlow.apply(Map.of("text", "a b c")));
        JsonNode upperNode = tree(workFlow).at("/nextNodes/0");
        assertEquals(3, upperNode.get("instances").size());
        assertEquals(2, upperNode.at("/nextNodes/0/instances").size());
        assertEquals("C", upperNode.at("/nextNodes/0/instances/1/input/word").asText());
        assertEquals("B", upperNode.at("/nextNodes/1/instances/0/input/word").asText());
        assertEquals(1, upperNode.at("/nextNodes/2/instances").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void operationsWorkOnADeepCopyOfTheirInput() {
        WorkFlow workFlow = new WorkFlow();
        workFlow.addOperation(input -> {
            ((List<Object>) input.get("list")).add("changed");
            return input;
        });
        Map<String, Object> input = new HashMap<>(Map.of("list", new ArrayList<>(List.of("kept"))));

        // The change made inside the operation reaches the returned map, while the input recorded
        // on the instance stays as it was given.
        assertEquals(List.of("kept", "changed"), workFlow.apply(input).get("list"));
        assertEquals("{\"list\":[\"kept\"]}", tree(workFlow).at("/instances/0/input").toString());
    }

    @Test
    void aFailureStopsTheRunAndIsKeptOnItsInstance() {
        WorkFlow workFlow = new WorkFlow();
        IllegalStateException failure = new IllegalStateException("broken");
        workFlow.addOperation(input -> {
            throw failure;
        });
        workFlow.addOperation(input -> input);
        workFlow.addPipe(0, 1);

        // The very exception the operation threw reaches the caller, and no pipe is followed
        // afterwards.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> workFlow.apply(Map.of())));
        JsonNode root = tree(workFlow);
        assertEquals("broken", root.at("/instances/0/exception/message").asText());
        assertTrue(root.at("/instances/0/milliseconds").isNumber());
        assertTrue(root.get("nextNodes").isEmpty());

        // An input that JSON cannot hold fails the run the same way.
        assertThrows(RuntimeException.class, () -> workFlow.apply(Map.of("v", new Object())));
    }

    @Test
    void aWorkFlowRunsAsAStepOfAnother() {
        WorkFlow inner = new WorkFlow();
        inner.addOperation(input -> Map.of("v", input.get("v") + "i"));
        WorkFlow outer = new WorkFlow();
        outer.addOperation(input -> Map.of("v", input.get("v") + "o"));
        // A WorkFlow can be added as an operation, so x becomes xo in outer and then xoi in inner.
        outer.addOperation(inner);
        outer.addPipe(0, 1);

        assertEquals(Map.of("v", "xoi"), outer.apply(Map.of("v", "x")));
    }

    @Test
    void rerunRunsTheChosenNodeAgainWithoutTheEarlierOperations() {
        WorkFlow workFlow = new WorkFlow();
        AtomicInteger earlierCalls = new AtomicInteger();
        AtomicBoolean broken = new AtomicBoolean(true);
        workFlow.addOperation(input -> {
            earlierCalls.incrementAndGet();
            return Map.of("v", input.get("v") + "0");
        });
        workFlow.addOperation(input -> {
            earlierCalls.incrementAndGet();
            return Map.of("v", input.get("v") + "1");
        });
        workFlow.addOperation(input -> {
            if (broken.get()) {
                throw new IllegalStateException("broken");
            }
            return Map.of("v", input.get("v") + "2");
        });
        workFlow.addPipe(0, 1);
        workFlow.addPipe(1, 2);
        // The first run stops at the third operation, after the first two have each been called
        // once.
        assertThrows(IllegalStateException.class, () -> workFlow.apply(Map.of("v", "x")));

        broken.set(false);
        // The path 0, 0 walks from the root to its first child and then to that child's first
        // child. The recorded input x01 is used, so the result is x012 while earlierCalls stays at
        // 2.
        assertEquals(Map.of("v", "x012"), workFlow.rerun(List.of(0, 0)));
        assertEquals(2, earlierCalls.get());
        assertTrue(tree(workFlow).at("/nextNodes/0/nextNodes/0/instances/0/exception").isNull());

        // A node with a subtree gets it built anew, not added to.
        assertEquals(Map.of("v", "x012"), workFlow.rerun(List.of(0)));
        // One child, not two: rerunning the second node replaces its subtree instead of adding
        // another node beside the old one.
        assertEquals(1, tree(workFlow).at("/nextNodes/0/nextNodes").size());
    }
}
