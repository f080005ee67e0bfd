/*
 * Runs a tree of map-transforming operations. Apply starts with operation 0 on the input. Then
 * each pipe whose source index matches the current node's operation turns that node's non-null
 * outputs into the inputs of a child node for the target operation, and children are explored
 * depth-first. Each run keeps its per-input outputs, exceptions and timings in Node and Instance
 * objects under the node field, so rerun can replay any subtree. The overall result comes from the
 * deepest node that produced output.
 */
package io.github.syvitia.workflow;

import io.github.syvitia.jackson.JacksonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Operations are referred to by their position in operations; pipes and nodes store these indexes,
 * never the operations themselves.
 */
public class WorkFlow implements Operation {
    private final List<Operation> operations = new ArrayList<>();
    private final List<Pipe> pipes = new ArrayList<>();
    /**
     * Root of the tree built by the latest apply; null before the first apply, replaced by each
     * apply, and changed in place by rerun.
     */
    private Node node;

    /**
     * The returned index is what pipes refer to; the first operation added, index 0, is the one
     * every run starts with.
     */
    public int addOperation(Operation operation) {
        operations.add(operation);
        return operations.size() - 1;
    }

    public void addPipe(int from, int to) {
        // Identity one-to-one mapping: each non-null output of the source becomes one input of the
        // target, unchanged.
        pipes.add(new Pipe(from, to, x -> x, null, null, null));
    }

    public void addPipe(Operation from, Operation to) {
        // indexOf matches by equals and takes the first occurrence, so both operations must
        // already be added; an operation not in the list gives -1.
        addPipe(operations.indexOf(from), operations.indexOf(to));
    }

    public void addOneToOnePipe(int from, int to,
                                Function<Map<String, Object>, Map<String, Object>> oneToOne) {
        pipes.add(new Pipe(from, to, oneToOne, null, null, null));
    }

    public void addOneToOnePipe(Operation from, Operation to,
                                Function<Map<String, Object>, Map<String, Object>> oneToOne) {
        addOneToOnePipe(operations.indexOf(from), operations.indexOf(to), oneToOne);
    }

    /**
     * Each output expands to a list, and the lists are concatenated; outputs [a, b] with a→[a1,
     * a2] and b→[b1] give the target three instances.
     */
    public void addOneToManyPipe(int from, int to,
                                 Function<Map<String, Object>, List<Map<String, Object>>> oneToMany) {
        pipes.add(new Pipe(from, to, null, oneToMany, null, null));
    }

    public void addOneToManyPipe(Operation from, Operation to,
                                 Function<Map<String, Object>, List<Map<String, Object>>> oneToMany) {
        addOneToManyPipe(operations.indexOf(from), operations.indexOf(to), oneToMany);
    }

    /**
     * All outputs of the source node go into one call, so the target gets one instance, or none if
     * the function returns null.
     */
    public void addManyToOnePipe(int from, int to,
                                 Function<List<Map<String, Object>>, Map<String, Object>> manyToOne) {
        pipes.add(new Pipe(from, to, null, null, manyToOne, null));
    }

    public void addManyToOnePipe(Operation from, Operation to,
                                 Function<List<Map<String, Object>>, Map<String, Object>> manyToOne) {
        addManyToOnePipe(operations.indexOf(from), operations.indexOf(to), manyToOne);
    }

    public void addManyToManyPipe(int from, int to,
                                  Function<List<Map<String, Object>>, List<Map<String, Object>>> manyToMany) {
        pipes.add(new Pipe(from, to, null, null, null, manyToMany));
    }

    public void addManyToManyPipe(Operation from, Operation to,
                                  Function<List<Map<String, Object>>, List<Map<String, Object>>> manyToMany) {
        addManyToManyPipe(operations.indexOf(from), operations.indexOf(to), manyToMany);
    }

    @Override
    public Map<String, Object> apply(Map<String, Object> input) {
        // A fresh tree per call, so only the latest run can be inspected or rerun.
        node = new Node(input);
        call(node);
        return node.getOutput();
    }

    private void call(Node node) {
        // Instances run in list order; a RuntimeException is recorded and rethrown, so later
        // instances and all children are skipped, but the partial tree stays in node.
        for (Instance instance : node.getInstances()) {
            long start = System.currentTimeMillis();
            try {
                // The operation receives a copy, so changes it makes to its argument leave the
                // stored input intact for rerun.
                instance.setOutput(operations.get(node.getOperation()).apply(deepCopy(instance.getInput())));
            } catch (RuntimeException e) {
                instance.setException(e);
                throw e;
            } finally {
                // Runs in finally, so a failing instance is timed as well.
                instance.setMilliseconds(System.currentTimeMillis() - start);
            }
        }

        // Instances whose operation returned null feed nothing downstream.
        var outputList = node.getInstances().stream().map(Instance::getOutput)
                .filter(Objects::nonNull).toList();

        // Each matching pipe adds its own child, in pipe order; no match makes this node a leaf,
        // and a pipe yielding an empty list still adds a child with no instances.
        for (Pipe pipe : pipes) {
            if (pipe.getFrom() == node.getOperation()) {
                node.addNext(pipe.getTo(), pipe.apply(outputList));
            }
        }

        // Depth-first: a child's whole subtree finishes before its next sibling starts.
        node.getNextNodes().forEach(this::call);
    }

    /**
     * hierarchyIndexes is a path in the latest run's tree: starting at the root, each index picks
     * one of the current node's next nodes. An empty list picks the root.
     */
    public Map<String, Object> rerun(List<Integer> hierarchyIndexes) {
        // Needs a prior apply. A path of [1, 0] picks the root's second child, then that child's
        // first child; an index out of range throws IndexOutOfBoundsException from get.
        Node target = node;
        for (int index : hierarchyIndexes) {
            target = target.getNextNodes().get(index);
        }
        // The node runs again on the inputs its instances kept, and its subtree is built anew.
        target.setInstances(target.getInstances().stream().map(x -> new Instance(x.getInput())).toList());
        target.setNextNodes(new ArrayList<>());
        call(target);
        // The whole tree's output is returned, which can come from a deeper node outside the rerun
        // subtree.
        return node.getOutput();
    }

    private static Map<String, Object> deepCopy(Map<String, Object> map) {
        // Rebuilds the map from its JSON text through JacksonUtil, so the copy shares no objects
        // with the original.
        return JacksonUtil.parseBean(JacksonUtil.toJson(map), Map.class);
    }

    /**
     * Returns the live list; changing it alters the indexes that existing pipes point at.
     */
    public List<Operation> getOperations() {
        return operations;
    }

    public List<Pipe> getPipes() {
        return pipes;
    }

    public Node getNode() {
        return node;
    }

    /**
     * The add methods set exactly one of the four functions; from and to are operation indexes.
     */
    private static class Pipe {
        private int from;
        private int to;
        private Function<Map<String, Object>, Map<String, Object>> oneToOne;
        private Function<Map<String, Object>, List<Map<String, Object>>> oneToMany;
        private Function<List<Map<String, Object>>, Map<String, Object>> manyToOne;
        private Function<List<Map<String, Object>>, List<Map<String, Object>>> manyToMany;

        /**
         * Functions are checked in this fixed order and the first non-null one is used; null maps
         * are removed from every result, and with no function set the list passes through
         * unchanged.
         */
        public List<Map<String, Object>> apply(List<Map<String, Object>> list) {
            if (oneToOne != null) {
                return list.stream().map(oneToOne).filter(Objects::nonNull).toList();
            } else if (oneToMany != null) {
                return list.stream().map(oneToMany).flatMap(Collection::stream).filter(Objects::nonNull).toList();
            } else if (manyToOne != null) {
                // Stream.of wraps the single result so a null can be filtered out, leaving an
                // empty list.
                return Stream.of(manyToOne.apply(list)).filter(Objects::nonNull).toList();
            } else if (manyToMany != null) {
                return manyToMany.apply(list).stream().filter(Objects::nonNull).toList();
            }
            return list;
        }

        public int getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }

        public Function<Map<String, Object>, Map<String, Object>> getOneToOne() {
            return oneToOne;
        }

        public Function<Map<String, Object>, List<Map<String, Object>>> getOneToMany() {
            return oneToMany;
        }

        public Function<List<Map<String, Object>>, Map<String, Object>> getManyToOne() {
            return manyToOne;
        }

        public Function<List<Map<String, Object>>, List<Map<String, Object>>> getManyToMany() {
            return manyToMany;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public void setTo(int to) {
            this.to = to;
        }

        public void setOneToOne(Function<Map<String, Object>, Map<String, Object>> oneToOne) {
            this.oneToOne = oneToOne;
        }

        public void setOneToMany(Function<Map<String, Object>, List<Map<String, Object>>> oneToMany) {
            this.oneToMany = oneToMany;
        }

        public void setManyToOne(Function<List<Map<String, Object>>, Map<String, Object>> manyToOne) {
            this.manyToOne = manyToOne;
        }

        public void setManyToMany(Function<List<Map<String, Object>>, List<Map<String, Object>>> manyToMany) {
            this.manyToMany = manyToMany;
        }

        public Pipe(int from, int to,
                    Function<Map<String, Object>, Map<String, Object>> oneToOne,
                    Function<Map<String, Object>, List<Map<String, Object>>> oneToMany,
                    Function<List<Map<String, Object>>, Map<String, Object>> manyToOne,
                    Function<List<Map<String, Object>>, List<Map<String, Object>>> manyToMany) {
            this.from = from;
            this.to = to;
            this.oneToOne = oneToOne;
            this.oneToMany = oneToMany;
            this.manyToOne = manyToOne;
            this.manyToMany = manyToMany;
        }
    }

    /**
     * One execution of a node's operation on one input.
     */
    private static class Instance {
        private Map<String, Object> input;
        private Map<String, Object> output;
        /**
         * Set only when the operation throws a RuntimeException.
         */
        private Exception exception;
        /**
         * Null until the instance has run.
         */
        private Long milliseconds;

        public Instance(Map<String, Object> input) {
            this.input = input;
        }

        public Map<String, Object> getInput() {
            return input;
        }

        public Map<String, Object> getOutput() {
            return output;
        }

        public Exception getException() {
            return exception;
        }

        public Long getMilliseconds() {
            return milliseconds;
        }

        public void setInput(Map<String, Object> input) {
            this.input = input;
        }

        public void setOutput(Map<String, Object> output) {
            this.output = output;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public void setMilliseconds(Long milliseconds) {
            this.milliseconds = milliseconds;
        }
    }

    private static class Node {
        /**
         * Depth in the tree: 0 at the root, parent plus 1 for each child.
         */
        private int level;
        private int operation;
        private List<Instance> instances;
        private List<Node> nextNodes = new ArrayList<>();

        private Node(int level, int operation, List<Instance> instances) {
            this.level = level;
            this.operation = operation;
            this.instances = instances;
        }

        public Node(Map<String, Object> input) {
            // The root always runs operation 0 at level 0.
            this(0, 0, List.of(new Instance(input)));
        }

        public void addNext(int operation, List<Map<String, Object>> inputList) {
            // Each input map becomes one instance of the child.
            nextNodes.add(new Node(level + 1, operation, inputList.stream().map(Instance::new).toList()));
        }

        private Map<String, Object> getLastInstanceOutput() {
            // Takes the output of the last instance only; with outputs [x, null] the result is
            // null even though x exists, and with no instances it is also null.
            return instances.stream().filter(Objects::nonNull).reduce((a, b) -> b).map(Instance::getOutput).orElse(null);
        }

        private List<Node> flatten() {
            // Preorder: this node first, then each child's subtree in order.
            List<Node> list = new ArrayList<>();
            list.add(this);
            // setNextNodes can store null, which is treated as having no children.
            if (nextNodes != null) {
                for (Node nextNode : nextNodes) {
                    list.addAll(nextNode.flatten());
                }
            }
            return list;
        }

        public Map<String, Object> getOutput() {
            // Keeps a node only when the later one is not shallower, so ties on level go to the
            // node later in preorder; with two level-2 leaves, the output of the one visited last
            // is returned.
            return flatten().stream()
                    .filter(x -> x.getLastInstanceOutput() != null)
                    .reduce((a, b) -> a.getLevel() > b.getLevel() ? a : b)
                    .map(Node::getLastInstanceOutput).orElse(null);
        }

        public int getLevel() {
            return level;
        }

        public int getOperation() {
            return operation;
        }

        public List<Instance> getInstances() {
            return instances;
        }

        public List<Node> getNextNodes() {
            return nextNodes;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public void setOperation(int operation) {
            this.operation = operation;
        }

        public void setInstances(List<Instance> instances) {
            this.instances = instances;
        }

        public void setNextNodes(List<Node> nextNodes) {
            this.nextNodes = nextNodes;
        }
    }
}
