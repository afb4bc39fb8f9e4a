/*
 * Either holds a success value in left or an error in right, each wrapped in an Optional. Only the
 * factories Left and Right can build one, and passing null to either leaves both sides empty.
 */
package com.ulopay.supports.lib;

import java.util.Optional;

public class F {

    /**
     * 二选一结果: left 为成功值, right 为错误
     */
    public static class Either<L, R> {

        public final Optional<L> left;
        public final Optional<R> right;

        private Either(Optional<L> left, Optional<R> right) {
            this.left = left;
            this.right = right;
        }

        public static <L, R> Either<L, R> Left(L value) {
            return new Either<>(Optional.ofNullable(value), Optional.empty());
        }

        public static <L, R> Either<L, R> Right(R value) {
            return new Either<>(Optional.empty(), Optional.ofNullable(value));
        }
    }
}
