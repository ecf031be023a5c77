delete from {prefix}ExpenseLog
where id = {expenseLogId}
