delete from {prefix}ExpenseLogRecord
where expenseLogId = {expenseLogId}
